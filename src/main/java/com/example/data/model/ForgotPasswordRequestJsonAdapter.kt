/*
 * Converts ForgotPasswordRequest to and from JSON with Moshi's streaming reader and writer.
 * fromJson matches each key against a fixed options table and hands the value to a String adapter.
 * It also records in a bit mask which optional keys appeared. When both optional keys are present
 * it calls the primary constructor; otherwise it calls the defaults-aware synthetic constructor
 * through reflection, caching that constructor across calls. toJson always writes all three keys
 * in the same order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ForgotPasswordRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ForgotPasswordRequest>() {
    /**
     * The index in this table is what selectName returns: 0 for login, 1 for email, 2 for
     * username, and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "login",
            "email",
            "username")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "login")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "email")

    /**
     * Holds the cached reflective constructor. Volatile makes a lookup done on one thread visible
     * to others; if two threads race, the only cost is a repeated lookup.
     */
    @Volatile
    private var constructorRef: Constructor<ForgotPasswordRequest>? = null

    override fun toString(): String = buildString(43) {
            append("GeneratedJsonAdapter(").append("ForgotPasswordRequest").append(')')
        }

    override fun fromJson(reader: JsonReader): ForgotPasswordRequest {
        var login: String? = null
        var email: String? = null
        var username: String? = null
        // Starts with every bit set. Clearing bit 1 (email) or bit 2 (username) marks that key as
        // present; a bit still set tells the synthetic constructor to use that field's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for login comes back as null, so it becomes an unexpected-null
                    // error rather than a stored value.
                    login = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("login", "login", reader)
                }
                1 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    // "and -3" clears bit 1, so -1 becomes 0xfffffffd. This happens even when the
                    // value is JSON null.
                    mask0 = mask0 and -3
                }
                2 -> {
                    username = nullableStringAdapter.fromJson(reader)
                    // "and -5" clears bit 2; once both keys are seen, mask0 is 0xfffffff9.
                    mask0 = mask0 and -5
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value of an unknown key must be consumed as well, or the reader would
                    // stay positioned on it.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both optional keys were seen, so no defaults are needed. Example: a body holding only
        // login leaves mask0 at -1 and takes the reflective path below.
        if (mask0 == 0xfffffff9.toInt()) {
            return ForgotPasswordRequest(
                login = login ?: throw Util.missingProperty("login", "login", reader),
                email = email,
                username = username
            )
        }
        // The synthetic constructor takes the three fields, an Int mask and a marker parameter; it
        // is looked up only once.
        val localConstructor: Constructor<ForgotPasswordRequest> = this.constructorRef ?:
                ForgotPasswordRequest::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, Integer.TYPE,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // A missing login still throws here. Mask bits that are still set make the constructor
        // substitute the default for each omitted field.
        return localConstructor.newInstance(
            login ?: throw Util.missingProperty("login", "login", reader),
            email,
            username,
            mask0,
            null
            )
    }

    override fun toJson(writer: JsonWriter, `value_`: ForgotPasswordRequest?) {
        if (`value_` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("login")
        stringAdapter.toJson(writer, `value_`.login)
        writer.name("email")
        nullableStringAdapter.toJson(writer, `value_`.email)
        writer.name("username")
        nullableStringAdapter.toJson(writer, `value_`.username)
        writer.endObject()
    }
}
