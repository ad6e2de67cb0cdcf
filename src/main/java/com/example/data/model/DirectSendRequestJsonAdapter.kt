/*
 * Converts DirectSendRequest to and from a JSON object with the keys user_id and message, using
 * Moshi. Reading walks the object once, matches each key by its index in options and hands the
 * value to a Long or String adapter. Both fields are required: an explicit JSON null throws at
 * once, and a key that never appears throws when the object is built. Writing always emits both
 * keys in the same order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DirectSendRequestJsonAdapter(moshi: Moshi) : JsonAdapter<DirectSendRequest>() {
    /**
     * Index 0 is user_id and index 1 is message, which must match the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user_id", "message")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType!!, emptySet<Annotation>(), "user_id")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet<Annotation>(), "message")

    override fun toString(): String = buildString(39) { append("GeneratedJsonAdapter("); append("DirectSendRequest"); append(')') }

    override fun fromJson(reader: JsonReader): DirectSendRequest {
        var user_id: Long? = null
        var message: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any key not in options.
            when (reader.selectName(options)) {
                0 -> {
                    user_id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user_id", "user_id", reader)
                }
                1 -> {
                    message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message", reader)
                }
                -1 -> {
                    // Both the name and its value are skipped so the reader is left at the next
                    // key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The missing-key checks run only after endObject, so a duplicate key keeps its last
        // value.
        return DirectSendRequest(user_id = user_id ?: throw Util.missingProperty("user_id", "user_id", reader), message = message ?: throw Util.missingProperty("message", "message", reader))
    }

    override fun toJson(writer: JsonWriter, value_: DirectSendRequest?) {
        // A null value throws here rather than writing JSON null.
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("user_id")
        longAdapter.toJson(writer, value_.user_id)
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
