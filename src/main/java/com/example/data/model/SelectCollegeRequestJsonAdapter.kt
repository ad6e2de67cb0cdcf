/*
 * Reads and writes SelectCollegeRequest as a JSON object with the single key college_id, parsed as
 * a number through Moshi's primitive long adapter. fromJson ignores any other key and fails unless
 * college_id appears with a non-null value. toJson writes it back as a number.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SelectCollegeRequestJsonAdapter(moshi: Moshi) : JsonAdapter<SelectCollegeRequest>() {
    override fun toString(): String {
        val builder = StringBuilder(42)
        builder.append("GeneratedJsonAdapter(").append("SelectCollegeRequest").append(')')
        return builder.toString()
    }

    private val options: JsonReader.Options = JsonReader.Options.of("college_id")

    /**
     * Moshi's long adapter reads the value with JsonReader.nextLong, so a fractional value such as
     * 1.5 is rejected rather than truncated.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "college_id")

    override fun fromJson(reader: JsonReader): SelectCollegeRequest {
        var college_id: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    college_id = longAdapter.fromJson(reader)
                    // An absent key is reported after endObject as missingProperty, so a body of
                    // {} fails there rather than here.
                    if (college_id == null) {
                        throw Util.unexpectedNull("college_id", "college_id", reader)
                    }
                }
            }
        }
        reader.endObject()
        if (college_id == null) {
            throw Util.missingProperty("college_id", "college_id", reader)
        }
        return SelectCollegeRequest(college_id)
    }

    override fun toJson(writer: JsonWriter, value_: SelectCollegeRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("college_id")
        // college_id is a non-null Long in the model, so it is always written as a number.
        longAdapter.toJson(writer, value_.college_id)
        writer.endObject()
    }
}
