package com.zenrozo.uniffi

/**
 * Placeholder object.
 */
public object NoPointer
