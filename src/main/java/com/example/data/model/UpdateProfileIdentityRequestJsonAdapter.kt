/*
 * Converts UpdateProfileIdentityRequest to and from a JSON object with string keys name and
 * username, sharing one Moshi String adapter for both. Reading collects each field into a nullable
 * local, skips unknown keys, and builds the request only after the object closes. Writing emits
 * name, then username.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class UpdateProfileIdentityRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<UpdateProfileIdentityRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("name", "username")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  public override fun toString(): String = buildString(50) {
    append("GeneratedJsonAdapter(").append("UpdateProfileIdentityRequest").append(')') }

  public override fun fromJson(reader: JsonReader): UpdateProfileIdentityRequest {
    var name: String? = null
    var username: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Option indices follow the order in options: 0 is name, 1 is username, and -1 is anything
      // else.
      when (reader.selectName(options)) {
        // An explicit JSON null throws here, and a repeated key keeps the last value.
        0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)

        1 -> username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username",
            "username", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing fields are checked name first, so an empty object reports name.
    return UpdateProfileIdentityRequest(
      name = name ?: throw Util.missingProperty("name", "name", reader),
      username = username ?: throw Util.missingProperty("username", "username", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: UpdateProfileIdentityRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("username")
    stringAdapter.toJson(writer, value_.username)
    writer.endObject()
  }
}
