/*
 * Reads and writes UnblockUserRequest as a JSON object whose only key is user_id, and hands the
 * number itself to Moshi's Long adapter. Unknown keys are skipped. A null or missing user_id
 * throws, and so does a null request passed in for writing.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class UnblockUserRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<UnblockUserRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("user_id")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "user_id")

  public override fun toString(): String = buildString(40) {
    append("GeneratedJsonAdapter(").append("UnblockUserRequest").append(')') }

  public override fun fromJson(reader: JsonReader): UnblockUserRequest {
    var user_id: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName gives 0 for user_id and -1 for any other key.
      when (reader.selectName(options)) {
        // A repeated user_id overwrites the earlier one, so the last value wins.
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
    // A missing user_id can only be detected once the object has closed.
    return UnblockUserRequest(
      user_id = user_id ?: throw Util.missingProperty("user_id", "user_id", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: UnblockUserRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    longAdapter.toJson(writer, value_.user_id)
    writer.endObject()
  }
}
