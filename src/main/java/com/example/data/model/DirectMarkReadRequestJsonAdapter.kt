/*
 * Reads and writes DirectMarkReadRequest as a JSON object with a single "user_id" key, using a
 * Long adapter obtained from the supplied Moshi. Reading matches keys through a prebuilt Options
 * set, skips any others, and throws when user_id is null or absent. Writing refuses a null request
 * instead of emitting JSON null.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Generated JSON adapter for DirectMarkReadRequest.
 */
class DirectMarkReadRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DirectMarkReadRequest>() {

    private val options: JsonReader.Options = JsonReader.Options.of("user_id")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "user_id")

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("DirectMarkReadRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): DirectMarkReadRequest {
        var user_id: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // selectName gives 0 for "user_id" and -1 for other keys, which are skipped along
                // with their values. An explicit null throws, and a repeated key keeps the last
                // value.
                0 -> user_id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user_id", "user_id", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // Only after the object closes can absence be known, so a missing user_id throws here.
        return DirectMarkReadRequest(
            user_id = user_id ?: throw Util.missingProperty("user_id", "user_id", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: DirectMarkReadRequest?) {
        // Callers needing nullable values must wrap the adapter with nullSafe().
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("user_id")
        longAdapter.toJson(writer, value.user_id)
        writer.endObject()
    }
}
