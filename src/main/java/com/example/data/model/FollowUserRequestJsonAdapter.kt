/*
 * Moshi adapter that converts FollowUserRequest to and from a JSON object with a single user_id
 * key. Reading skips unknown keys and rejects an explicit null. It also fails once the object ends
 * if user_id never appeared. Writing refuses a null request.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FollowUserRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FollowUserRequest>() {
    /**
     * selectName maps "user_id" to 0 and every other key to -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user_id")
    private val longAdapter: JsonAdapter<Long> =
            moshi.adapter(Long::class.javaPrimitiveType, setOf(), "user_id")

    override fun fromJson(reader: JsonReader): FollowUserRequest {
        var user_id: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> user_id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user_id",
                        "user_id", reader)
            }
        }
        reader.endObject()
        // user_id can still be null here only when the key was absent, because an explicit null
        // already threw.
        return FollowUserRequest(
            user_id = user_id ?: throw Util.missingProperty("user_id", "user_id", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: FollowUserRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user_id")
        longAdapter.toJson(writer, value_.user_id)
        writer.endObject()
    }

    /**
     * Capacity 39 is exactly the length of the text built here.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("FollowUserRequest").append(')')
    }
}
