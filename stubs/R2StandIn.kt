// Stand-in for Cloudflare R2: S3Proxy, an S3-compatible server, over jclouds' in-memory
// ("transient") store, on the loopback address that CLARITY_R2_ENDPOINT names.
package com.zenrozo.stubs

import java.net.URI
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStore
import org.jclouds.blobstore.BlobStoreContext

object R2StandIn {
    const val ACCESS_KEY_ID = "test-access-key"
    const val SECRET_KEY = "test-secret-key"

    private var blobStore: BlobStore? = null

    /** Starts the server once, if CLARITY_R2_ENDPOINT points at loopback; returns whether it runs. */
    @Synchronized
    fun start(): Boolean {
        if (blobStore != null) return true
        val endpoint = URI(System.getenv("CLARITY_R2_ENDPOINT") ?: return false)
        if (!endpoint.host.startsWith("127.") && endpoint.host != "localhost") return false
        val store = ContextBuilder.newBuilder("transient").credentials("x", "x")
            .build(BlobStoreContext::class.java).blobStore
        val proxy = S3Proxy.builder().blobStore(store).endpoint(endpoint)
            .awsAuthentication(AuthenticationType.AWS_V4, ACCESS_KEY_ID, SECRET_KEY).build()
        proxy.start()
        while (proxy.state != "STARTED") Thread.sleep(10)
        blobStore = store
        return true
    }

    fun createBucket(bucket: String) {
        blobStore!!.createContainerInLocation(null, bucket)
    }
}
