/*
 * Reads and writes UpdateProfileRequest as a JSON object with course, academic_year, gender and
 * bio. One String adapter serves the three text fields, and a primitive Int adapter serves
 * academic_year. fromJson gathers values in any key order into nullable locals, skips unknown
 * keys, and constructs the request only after the object closes. toJson always writes the four
 * keys in declaration order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class UpdateProfileRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<UpdateProfileRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("course", "academic_year",
      "gender", "bio")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "course")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "academic_year")

  public override fun toString(): String = buildString(42) {
    append("GeneratedJsonAdapter(").append("UpdateProfileRequest").append(')') }

  public override fun fromJson(reader: JsonReader): UpdateProfileRequest {
    var course: String? = null
    var academic_year: Int? = null
    var gender: String? = null
    var bio: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Indices match the options order: 0 is course, 1 is academic_year, 2 is gender, 3 is bio,
      // and -1 is any other key.
      when (reader.selectName(options)) {
        0 -> course = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("course", "course",
            reader)

        // The int adapter accepts whole numbers only, so 2.5 throws while 2 sets academic_year to
        // 2. A JSON null throws as well.
        1 -> academic_year = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("academic_year", "academic_year", reader)

        2 -> gender = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("gender", "gender",
            reader)

        3 -> bio = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bio", "bio", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing fields are reported in declaration order, so {"bio":"x"} fails on course first.
    return UpdateProfileRequest(
      course = course ?: throw Util.missingProperty("course", "course", reader),
      academic_year = academic_year ?: throw Util.missingProperty("academic_year", "academic_year",
          reader),
      gender = gender ?: throw Util.missingProperty("gender", "gender", reader),
      bio = bio ?: throw Util.missingProperty("bio", "bio", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: UpdateProfileRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("course")
    stringAdapter.toJson(writer, value_.course)
    writer.name("academic_year")
    intAdapter.toJson(writer, value_.academic_year)
    writer.name("gender")
    stringAdapter.toJson(writer, value_.gender)
    writer.name("bio")
    stringAdapter.toJson(writer, value_.bio)
    writer.endObject()
  }
}
