/*
 * Wraps another request body so its bytes pass through a ProfilePhotoProgressSink on the way out,
 * keeping the wrapped body's content type and length.
 */
package com.example.data.repository

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer

internal class ProfilePhotoCountingRequestBody(
    private val baseRequestBody: RequestBody,
    private val onProgressUpdate: ((Float) -> Unit)?
) : RequestBody() {
    override fun contentType(): MediaType? = baseRequestBody.contentType()

    override fun contentLength(): Long = baseRequestBody.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        val progressSink = ProfilePhotoProgressSink(sink, total, onProgressUpdate)
        val buffered = progressSink.buffer()
        baseRequestBody.writeTo(buffered)
        // Flushing pushes the bytes still held in the buffer into the progress sink before writeTo
        // returns.
        buffered.flush()
    }
}
