/*
 * Reads and writes LoginRequest as a JSON object with the keys login, password and device_name,
 * using one String adapter for every value. fromJson gathers the fields and then builds the object
 * directly or, when device_name is absent, through a reflective defaults constructor cached in
 * constructorRef. toJson writes the three fields in that order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class LoginRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LoginRequest>() {
  /**
   * selectName returns the index into this list: 0 for login, 1 for password, 2 for device_name,
   * or -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("login", "password", "device_name")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "login")

  @Volatile
  private var constructorRef: Constructor<LoginRequest>? = null

  /**
   * The capacity of 34 is the exact length of GeneratedJsonAdapter(LoginRequest).
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("LoginRequest").append(')') }

  override fun fromJson(reader: JsonReader): LoginRequest {
    var login: String? = null
    var password: String? = null
    var device_name: String? = null
    // Every bit starts set, and bit 2 (value 4) is cleared once device_name is read. A final -1
    // means device_name was absent, and 0xfffffffb (-5) means it was present.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null for any field throws instead of leaving the field null.
          login = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("login", "login",
              reader)
        }
        1 -> {
          password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
              "password", reader)
        }
        2 -> {
          device_name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device_name",
              "device_name", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xfffffffb.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return LoginRequest(
        login = login ?: throw Util.missingProperty("login", "login", reader),
        password = password ?: throw Util.missingProperty("password", "password", reader),
        device_name = device_name as String
      )
    }
    // Reflectively invoke the synthetic defaults constructor (using default arguments)
    var localConstructor = constructorRef
    // The constructor is looked up only while none is cached, and @Volatile makes the stored one
    // visible to other threads.
    if (localConstructor == null) {
      localConstructor = LoginRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = localConstructor
    }
    // device_name is null here, and the still-set mask bit makes the constructor use that
    // parameter's default. A missing login or password still throws.
    return localConstructor.newInstance(
      login ?: throw Util.missingProperty("login", "login", reader),
      password ?: throw Util.missingProperty("password", "password", reader),
      device_name,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, `value`: LoginRequest?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("login")
    stringAdapter.toJson(writer, `value`.login)
    writer.name("password")
    stringAdapter.toJson(writer, `value`.password)
    writer.name("device_name")
    stringAdapter.toJson(writer, `value`.device_name)
    writer.endObject()
  }
}
