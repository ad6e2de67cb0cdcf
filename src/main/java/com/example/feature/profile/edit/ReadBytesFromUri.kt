/*
 * Reads a content URI fully into memory, returning null if opening or reading fails.
 */
package com.example.feature.profile.edit

import android.content.Context
import android.net.Uri

internal fun readBytesFromUri(ctx: Context, uri: Uri): ByteArray? = try {
    ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
} catch (_: Exception) { null }
