/*
 * Converts ResendRegistrationOtpRequest to and from a JSON object with the single key email.
 * fromJson skips unknown keys and requires a non-null email, and toJson writes the email and
 * rejects a null request.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class ResendRegistrationOtpRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ResendRegistrationOtpRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("email")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "email")

  override fun toString(): String = buildString(50) {
      append("GeneratedJsonAdapter(").append("ResendRegistrationOtpRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): ResendRegistrationOtpRequest {
    var email: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Index 0 is email; -1 means a name not in options, and its value is skipped.
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit null email fails here rather than at construction.
          email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email", reader)
        }
      }
    }
    reader.endObject()
    // A missing email key throws only after the whole object has been consumed.
    return ResendRegistrationOtpRequest(
      email = email ?: throw Util.missingProperty("email", "email", reader),
    )
  }

  override fun toJson(writer: JsonWriter, value_: ResendRegistrationOtpRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("email")
    stringAdapter.toJson(writer, value_.email)
    writer.endObject()
  }
}
