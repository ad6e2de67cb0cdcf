/*
 * Reads and writes VerifyCollegeOtpRequest as a JSON object with one "otp" string. fromJson
 * matches each name against the prepared options, where index 0 means "otp" and -1 means an
 * unknown name whose value is skipped. It builds the request only after the object closes. toJson
 * rejects a null value and then writes the single field.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class VerifyCollegeOtpRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<VerifyCollegeOtpRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("otp")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "otp")

  public override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("VerifyCollegeOtpRequest").append(')') }

  public override fun fromJson(reader: JsonReader): VerifyCollegeOtpRequest {
    var otp: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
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
    // A missing "otp" key fails here. An explicit JSON null fails earlier, inside the loop.
    return VerifyCollegeOtpRequest(
      otp = otp ?: throw Util.missingProperty("otp", "otp", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: VerifyCollegeOtpRequest?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("otp")
    stringAdapter.toJson(writer, value_.otp)
    writer.endObject()
  }
}
