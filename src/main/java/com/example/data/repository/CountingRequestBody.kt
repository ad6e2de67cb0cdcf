/*
 * Wraps an OkHttp request body so its bytes pass through a ProgressForwardingSink, which reports
 * the fraction written to the optional callback; the content type and length come unchanged from
 * the wrapped body.
 */
package com.example.data.repository

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer

class CountingRequestBody(
    private val baseRequestBody: RequestBody,
    private val onProgressUpdate: ((Float) -> Unit)?
) : RequestBody() {

    override fun contentType(): MediaType? {
        return baseRequestBody.contentType()
    }

    override fun contentLength(): Long {
        return baseRequestBody.contentLength()
    }

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        val forwardingSink = ProgressForwardingSink(sink, total, onProgressUpdate)
        val bufferedSink = forwardingSink.buffer()
        baseRequestBody.writeTo(bufferedSink)
        // Flushing pushes bytes still buffered into the counting sink, so they are counted too.
        bufferedSink.flush()
    }
}
