/*
 * Reads and writes DeleteCommentRequest as a JSON object with one numeric "comment_id" field.
 * fromJson finds the name by index, skips any other keys, and throws a Moshi exception on a null
 * or missing id. toJson writes just that field and refuses a null value.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi JsonAdapter for DeleteCommentRequest.
 */
class DeleteCommentRequestJsonAdapter(moshi: Moshi) : JsonAdapter<DeleteCommentRequest>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "comment_id"
    )

    /**
     * javaPrimitiveType is always non-null for Long, so the !! cannot fail. "comment_id" only
     * labels errors.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "comment_id")

    override fun toString(): String = "GeneratedJsonAdapter(DeleteCommentRequest)"

    override fun fromJson(reader: JsonReader): DeleteCommentRequest {
        var commentId: Long? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // If comment_id appears more than once, the last value read wins.
                    commentId = longAdapter.fromJson(reader)
                    if (commentId == null) {
                        throw Util.unexpectedNull("comment_id", "comment_id", reader)
                    }
                }
                -1 -> {
                    // Unrecognised names and their values are skipped, not rejected.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // An absent key raises missingProperty instead of defaulting to 0.
        return DeleteCommentRequest(
            comment_id = commentId ?: throw Util.missingProperty("comment_id", "comment_id", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: DeleteCommentRequest?) {
        // Nullable values must be wrapped with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("comment_id")
        longAdapter.toJson(writer, value_.comment_id)
        writer.endObject()
    }
}
