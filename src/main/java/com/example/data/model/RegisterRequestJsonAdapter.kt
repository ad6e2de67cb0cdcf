/*
 * Converts RegisterRequest to and from JSON with Moshi, mapping its five string properties to keys
 * of the same names. Reading stores each matched key in a local nullable and builds the object
 * only after the closing brace is consumed. Writing emits every property in a fixed order. One
 * shared String adapter serves all five fields, and the key table is built once per adapter
 * instance.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RegisterRequestJsonAdapter(moshi: Moshi) : JsonAdapter<RegisterRequest>() {
  /**
   * Order matters: selectName returns the index of the matched key in this table, so the when
   * branches in fromJson rely on name=0 through date_of_birth=4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "username", "email",
      "password", "date_of_birth")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("RegisterRequest").append(')') }

  override fun fromJson(reader: JsonReader): RegisterRequest {
    var name: String? = null
    var username: String? = null
    var email: String? = null
    var password: String? = null
    var date_of_birth: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key is read again and the later value wins; a JSON null for any field throws at
      // once instead of being stored.
      when (reader.selectName(options)) {
        0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        1 -> username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username",
            "username", reader)
        2 -> email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email",
            reader)
        3 -> password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
            "password", reader)
        4 -> date_of_birth = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "date_of_birth", "date_of_birth", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Any field still null here never appeared in the object, so a missing-property error naming
    // that field is thrown.
    return RegisterRequest(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        username = username ?: throw Util.missingProperty("username", "username", reader),
        email = email ?: throw Util.missingProperty("email", "email", reader),
        password = password ?: throw Util.missingProperty("password", "password", reader),
        date_of_birth = date_of_birth ?: throw Util.missingProperty("date_of_birth",
            "date_of_birth", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: RegisterRequest?) {
    // Null input is rejected here; callers that need a JSON null written must use the nullSafe
    // wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("username")
    stringAdapter.toJson(writer, value_.username)
    writer.name("email")
    stringAdapter.toJson(writer, value_.email)
    writer.name("password")
    stringAdapter.toJson(writer, value_.password)
    writer.name("date_of_birth")
    stringAdapter.toJson(writer, value_.date_of_birth)
    writer.endObject()
  }
}
