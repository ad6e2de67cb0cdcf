/*
 * Converts AddCommentRequest to and from a JSON object with the keys post_id and comment,
 * delegating each value to an adapter obtained from the Moshi instance passed in. Reading holds
 * each field as nullable until the object closes, then builds the request.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AddCommentRequestJsonAdapter(moshi: Moshi) : JsonAdapter<AddCommentRequest>() {
    /**
     * selectName returns the index into this list, so 0 means post_id and 1 means comment; the
     * when below depends on that order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("post_id", "comment")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "post_id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "comment")

    override fun toString(): String = StringBuilder(39).append("GeneratedJsonAdapter(").append("AddCommentRequest").append(')').toString()

    override fun fromJson(reader: JsonReader): AddCommentRequest {
        var post_id: Long? = null
        var comment: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws here, while an absent key only fails after the
                // loop.
                0 -> post_id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("post_id", "post_id", reader)

                1 -> comment = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("comment", "comment", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If a key appears twice, its last value wins; a key that never appears throws
        // missingProperty here.
        return AddCommentRequest(
            post_id = post_id ?: throw Util.missingProperty("post_id", "post_id", reader),
            comment = comment ?: throw Util.missingProperty("comment", "comment", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: AddCommentRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("post_id")
        longAdapter.toJson(writer, value_.post_id)
        writer.name("comment")
        stringAdapter.toJson(writer, value_.comment)
        writer.endObject()
    }
}
