/*
 * Converts SendSecretCrushRequest to and from a JSON object with one required long field, user_id.
 * Names are matched through options, the value goes through a primitive long adapter, and unknown
 * names are skipped together with their values.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SendSecretCrushRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<SendSecretCrushRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("user_id")

  /**
   * Even with the primitive type, a JSON null reads back as null and is rejected in fromJson.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(),
      "user_id")

  /**
   * Capacity 44 is the exact length: 21 characters of prefix, 22 of class name, one parenthesis.
   */
  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("SendSecretCrushRequest").append(')') }

  public override fun fromJson(reader: JsonReader): SendSecretCrushRequest {
    var user_id: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> user_id = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("user_id", "user_id", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If user_id never appeared, missingProperty throws; a repeated key keeps the last value.
    return SendSecretCrushRequest(
        user_id = user_id ?: throw Util.missingProperty("user_id", "user_id", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: SendSecretCrushRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    longAdapter.toJson(writer, value_.user_id)
    writer.endObject()
  }
}
