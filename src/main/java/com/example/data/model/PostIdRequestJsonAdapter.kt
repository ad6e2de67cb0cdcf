/*
 * Reads and writes PostIdRequest as a JSON object with one required numeric post_id. Reading
 * matches names against options, skips unknown ones and builds the request after the object
 * closes; writing emits that single field.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PostIdRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PostIdRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("post_id")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "post_id")

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("PostIdRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): PostIdRequest {
        var post_id: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns 0 for post_id and -1 for any other name, whose value is then
            // skipped.
            when (reader.selectName(options)) {
                0 -> {
                    post_id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("post_id",
                            "post_id", reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing post_id throws here; an explicit JSON null has already thrown above.
        return PostIdRequest(
            post_id = post_id ?: throw Util.missingProperty("post_id", "post_id", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: PostIdRequest?) {
        // Null values are rejected; callers that want null output must wrap the adapter with
        // nullSafe.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("post_id")
        longAdapter.toJson(writer, value_.post_id)
        writer.endObject()
    }
}
