/*
 * Converts SendCollegeOtpRequest to and from a JSON object with one required string field,
 * college_email. fromJson reads the object, keeps the last college_email seen and skips unknown
 * names with their values; toJson writes the object from a non-null value.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SendCollegeOtpRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<SendCollegeOtpRequest>() {
  /**
   * Lets selectName map "college_email" to index 0 and any other name to -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("college_email")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "college_email")

  /**
   * Capacity 43 is the exact length of the text: 21 characters of prefix, 21 of class name, one
   * parenthesis.
   */
  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("SendCollegeOtpRequest").append(')') }

  public override fun fromJson(reader: JsonReader): SendCollegeOtpRequest {
    var college_email: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws here, so null and absence fail with different errors.
        0 -> college_email = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("college_email", "college_email", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reached only after the whole object is read, so a missing key throws here.
    return SendCollegeOtpRequest(
        college_email = college_email ?: throw Util.missingProperty("college_email",
            "college_email", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: SendCollegeOtpRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("college_email")
    stringAdapter.toJson(writer, value_.college_email)
    writer.endObject()
  }
}
