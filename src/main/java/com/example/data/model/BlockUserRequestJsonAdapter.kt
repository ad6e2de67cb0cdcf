/*
 * Reads and writes BlockUserRequest as a JSON object whose single key user_id holds a long.
 * Unknown keys are skipped, and the request is only built after endObject, once presence is
 * checked.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BlockUserRequestJsonAdapter(moshi: Moshi) : JsonAdapter<BlockUserRequest>() {
    /**
     * Index 0 in this list is user_id; selectName gives -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user_id")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "user_id")

    override fun toString(): String = StringBuilder(38).append("GeneratedJsonAdapter(").append("BlockUserRequest").append(')').toString()

    override fun fromJson(reader: JsonReader): BlockUserRequest {
        var user_id: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null value throws at once rather than waiting for the missing-key check.
                0 -> user_id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user_id", "user_id", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return BlockUserRequest(
            user_id = user_id ?: throw Util.missingProperty("user_id", "user_id", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: BlockUserRequest?) {
        // Null requests are rejected here; callers needing them must wrap the adapter with
        // nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user_id")
        longAdapter.toJson(writer, value_.user_id)
        writer.endObject()
    }
}
