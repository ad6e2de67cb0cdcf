/*
 * Reads and writes SaveInterestsRequest as a JSON object whose only recognized key is
 * interest_ids, and hands the array itself to a Moshi list-of-Long adapter. fromJson skips any
 * other key and builds the request only if interest_ids appeared with a non-null value. toJson
 * writes the single key back.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SaveInterestsRequestJsonAdapter(moshi: Moshi) : JsonAdapter<SaveInterestsRequest>() {
    override fun toString(): String {
        val builder = StringBuilder(42)
        builder.append("GeneratedJsonAdapter(").append("SaveInterestsRequest").append(')')
        return builder.toString()
    }

    private val options: JsonReader.Options = JsonReader.Options.of("interest_ids")

    /**
     * Long::class.javaObjectType gives java.lang.Long, since a list element type cannot be
     * primitive.
     */
    private val listOfLongAdapter: JsonAdapter<List<Long>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Long::class.javaObjectType),
            emptySet(), "interest_ids")

    override fun fromJson(reader: JsonReader): SaveInterestsRequest {
        var interest_ids: List<Long>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any name outside options; a repeated interest_ids key
            // keeps its last list.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    interest_ids = listOfLongAdapter.fromJson(reader)
                    // A JSON null value fails here at once with unexpectedNull, while an absent
                    // key is reported after the object closes as missingProperty.
                    if (interest_ids == null) {
                        throw Util.unexpectedNull("interest_ids", "interest_ids", reader)
                    }
                }
            }
        }
        reader.endObject()
        if (interest_ids == null) {
            throw Util.missingProperty("interest_ids", "interest_ids", reader)
        }
        return SaveInterestsRequest(interest_ids)
    }

    override fun toJson(writer: JsonWriter, value_: SaveInterestsRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("interest_ids")
        listOfLongAdapter.toJson(writer, value_.interest_ids)
        writer.endObject()
    }
}
