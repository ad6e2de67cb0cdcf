package com.example.data.repository

import okio.Buffer
import okio.ForwardingSink
import okio.Sink

// Reports the fraction of the total length written so far.
internal class ProfilePhotoProgressSink(
    delegate: Sink,
    private val total: Long,
    private val onProgressUpdate: ((Float) -> Unit)?
) : ForwardingSink(delegate) {
    /**
     * Running count for this sink; writeTo builds a new sink each time.
     */
    private var bytesWritten = 0L

    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        bytesWritten += byteCount
        // An unknown length (-1) or zero length gives no callback.
        if (total > 0L) {
            // For example, 2048 of 8192 bytes gives 0.25.
            val progress = (bytesWritten.toFloat() / total.toFloat()).coerceIn(0f, 1f)
            onProgressUpdate?.invoke(progress)
        }
    }
}
