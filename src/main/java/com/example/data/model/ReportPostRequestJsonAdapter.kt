/*
 * Converts ReportPostRequest to and from JSON with Moshi, honouring the class's default values for
 * target_type and description. Reading fills local nullables while a bit mask records which
 * defaulted parameters were present. When both were present, the normal constructor runs;
 * otherwise a reflective default-argument constructor receives the mask and fills in the gaps.
 * That constructor is looked up on first need and kept in a volatile field. Writing always emits
 * all four keys, including a null description.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ReportPostRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ReportPostRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("target_type", "post_id",
      "reason", "description")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "target_type")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "post_id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "description")

  @Volatile
  private var constructorRef: Constructor<ReportPostRequest>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("ReportPostRequest").append(')') }

  override fun fromJson(reader: JsonReader): ReportPostRequest {
    var target_type: String? = null
    var post_id: Long? = null
    var reason: String? = null
    var description: String? = null
    // Bit n set means parameter n takes its default, so starting at -1 marks every parameter as
    // defaulted until it is seen; only bit 0 (target_type) and bit 3 (description) are ever
    // cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          target_type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("target_type",
              "target_type", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> post_id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("post_id",
            "post_id", reader)
        2 -> reason = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("reason",
            "reason", reader)
        3 -> {
          // A JSON null still counts as present, so it clears bit 3 and the result holds null from
          // the input rather than from the default.
          description = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: clearing bits 0 and 3 from -1 gives 0xfffffff6. Reaching this branch means
    // target_type was read, which is why the non-null assertion below holds.
    if (mask0 == 0xfffffff6.toInt()) {
      // All parameters with defaults are provided, invoke the constructor directly.
      return ReportPostRequest(
          target_type = target_type!!,
          post_id = post_id ?: throw Util.missingProperty("post_id", "post_id", reader),
          reason = reason ?: throw Util.missingProperty("reason", "reason", reader),
          description = description
      )
    }
    // The trailing Int mask and marker parameters select the Kotlin default-argument constructor.
    // In that constructor, a null target_type becomes "post" and an absent description becomes
    // null.
    val localConstructor = constructorRef ?: ReportPostRequest::class.java.getDeclaredConstructor(
        String::class.java, Long::class.javaPrimitiveType, String::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
    }
    return localConstructor.newInstance(
        target_type,
        post_id ?: throw Util.missingProperty("post_id", "post_id", reader),
        reason ?: throw Util.missingProperty("reason", "reason", reader),
        description,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: ReportPostRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("target_type")
    stringAdapter.toJson(writer, value_.target_type)
    writer.name("post_id")
    longAdapter.toJson(writer, value_.post_id)
    writer.name("reason")
    stringAdapter.toJson(writer, value_.reason)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value_.description)
    writer.endObject()
  }
}
