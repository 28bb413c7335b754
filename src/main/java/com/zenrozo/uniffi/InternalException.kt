/*
 * Defines an internal exception type that carries only a message string.
 */
package com.zenrozo.uniffi

internal class InternalException(message: String) : Exception(message)
