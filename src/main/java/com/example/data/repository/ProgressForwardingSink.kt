package com.example.data.repository

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink

/**
 * Sink that counts the bytes written through it and reports progress as a fraction
 * between 0 and 1. Nothing is reported when the total length is zero or unknown.
 */
class ProgressForwardingSink(
    sink: BufferedSink,
    private val total: Long,
    private val onProgressUpdate: ((Float) -> Unit)?
) : ForwardingSink(sink) {

    private var bytesWritten = 0L

    /**
     * Bytes are counted only after the delegate write returns, so a failed write adds nothing.
     */
    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        bytesWritten += byteCount
        if (total > 0) {
            // The result is capped at 1 when more bytes pass than declared. For example, 512 of
            // 2048 gives 0.25.
            val progress = (bytesWritten.toFloat() / total.toFloat()).coerceIn(0f, 1f)
            // Trigger callback directly on the write operation thread
            onProgressUpdate?.invoke(progress)
        }
    }
}
