/*
 * Reads and writes VerifyRegistrationOtpRequest as a JSON object with "email" and "otp" strings.
 * fromJson accepts the keys in any order and skips unknown ones. It checks that both were seen
 * only after endObject. toJson always writes "email" before "otp" and rejects a null value.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class VerifyRegistrationOtpRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<VerifyRegistrationOtpRequest>() {
  /**
   * The position of each name here is the index that selectName returns: 0 for email and 1 for
   * otp.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("email", "otp")

  /**
   * Both fields are Strings, so this one adapter serves both. "email" is only the name used in its
   * error messages.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "email")

  public override fun toString(): String = buildString(50) {
      append("GeneratedJsonAdapter(").append("VerifyRegistrationOtpRequest").append(')') }

  public override fun fromJson(reader: JsonReader): VerifyRegistrationOtpRequest {
    var email: String? = null
    var otp: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key appears more than once, the last value read wins.
      when (reader.selectName(options)) {
        0 -> {
          // email
          email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email",
              reader)
        }
        1 -> {
          // otp
          otp = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("otp", "otp", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An absent key throws missingProperty, while a null value already threw unexpectedNull inside
    // the loop.
    return VerifyRegistrationOtpRequest(
      email = email ?: throw Util.missingProperty("email", "email", reader),
      otp = otp ?: throw Util.missingProperty("otp", "otp", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: VerifyRegistrationOtpRequest?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("email")
    stringAdapter.toJson(writer, value_.email)
    writer.name("otp")
    stringAdapter.toJson(writer, value_.otp)
    writer.endObject()
  }
}
