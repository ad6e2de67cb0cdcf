/*
 * Converts ReportUserRequest to and from a JSON object with the keys target_type, user_id, reason
 * and description. fromJson reads the keys in any order into locals and records in mask0 which
 * defaulted constructor parameters it saw. It then calls either the plain constructor or a cached
 * reflective defaults constructor. toJson always writes all four keys.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ReportUserRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ReportUserRequest>() {
  /**
   * selectName returns an index into this list, so the when branches 0 to 3 depend on this order;
   * -1 means an unknown name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("target_type", "user_id", "reason",
      "description")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "target_type")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java, emptySet(), "user_id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(),
      "description")

  // Cached synthetic constructor used when optional properties are absent
  @Volatile
  private var constructorRef: Constructor<ReportUserRequest>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("ReportUserRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): ReportUserRequest {
    var target_type: String? = null
    var user_id: Long? = null
    var reason: String? = null
    var description: String? = null
    // All bits start set, and a cleared bit marks a defaulted parameter that the JSON supplied:
    // bit 0 for target_type, bit 3 for description.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          target_type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("target_type",
              "target_type", reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          user_id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user_id", "user_id", reader)
        }
        2 -> {
          reason = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("reason", "reason", reader)
        }
        3 -> {
          // An explicit JSON null still clears bit 3, so the null replaces the default.
          description = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
      }
    }
    reader.endObject()
    // -1 with bits 0 and 3 cleared is -10, which means both defaulted fields arrived and the
    // direct constructor can run. The cast holds because bit 0 is cleared only after a non-null
    // read.
    return if (mask0 == -10) {
      ReportUserRequest(
        target_type = target_type as kotlin.String,
        user_id = user_id ?: throw Util.missingProperty("user_id", "user_id", reader),
        reason = reason ?: throw Util.missingProperty("reason", "reason", reader),
        description = description,
      )
    } else {
      // Otherwise the defaults constructor is used, looked up by reflection once and then reused;
      // set bits in mask0 tell it which parameters take their defaults. Example: if only user_id
      // and reason are present, mask0 stays -1, so target_type and description are defaulted.
      val localConstructor: Constructor<ReportUserRequest> = this.constructorRef ?:
          ReportUserRequest::class.java.getDeclaredConstructor(String::class.java, Long::class.javaPrimitiveType,
          String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      localConstructor.newInstance(
        target_type,
        user_id ?: throw Util.missingProperty("user_id", "user_id", reader),
        reason ?: throw Util.missingProperty("reason", "reason", reader),
        description,
        mask0,
        null,
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ReportUserRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("target_type")
    stringAdapter.toJson(writer, value_.target_type)
    writer.name("user_id")
    longAdapter.toJson(writer, value_.user_id)
    writer.name("reason")
    stringAdapter.toJson(writer, value_.reason)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value_.description)
    writer.endObject()
  }
}
