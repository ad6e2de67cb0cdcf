/*
 * Reads and writes DeleteAccountRequest as a JSON object with "password" and "confirmation" string
 * fields. fromJson matches each object name against the options table by index and skips unknown
 * names. It throws a Moshi exception when either field is JSON null or absent. toJson always
 * writes both fields in the same order and refuses a null value.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi JsonAdapter for DeleteAccountRequest.
 */
class DeleteAccountRequestJsonAdapter(moshi: Moshi) : JsonAdapter<DeleteAccountRequest>() {

    /**
     * selectName returns 0 for "password", 1 for "confirmation" and -1 for any other name. The
     * when branches depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "password",
        "confirmation"
    )

    /**
     * One String adapter serves both fields. The "password" argument only names the field for
     * Moshi's error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "password")

    override fun toString(): String = "GeneratedJsonAdapter(DeleteAccountRequest)"

    override fun fromJson(reader: JsonReader): DeleteAccountRequest {
        var password: String? = null
        var confirmation: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    password = stringAdapter.fromJson(reader)
                    if (password == null) {
                        // An explicit JSON null is rejected here, separately from a missing key.
                        throw Util.unexpectedNull("password", "password", reader)
                    }
                }
                1 -> {
                    confirmation = stringAdapter.fromJson(reader)
                    if (confirmation == null) {
                        throw Util.unexpectedNull("confirmation", "confirmation", reader)
                    }
                }
                -1 -> {
                    // Unknown keys are consumed so that extra fields do not break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // A key that never appeared triggers missingProperty. If a key repeats, the last value
        // wins.
        return DeleteAccountRequest(
            password = password ?: throw Util.missingProperty("password", "password", reader),
            confirmation = confirmation ?: throw Util.missingProperty("confirmation", "confirmation", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: DeleteAccountRequest?) {
        if (value_ == null) {
            // Nullable values must go through nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("password")
        stringAdapter.toJson(writer, value_.password)
        
        writer.name("confirmation")
        stringAdapter.toJson(writer, value_.confirmation)
        writer.endObject()
    }
}
