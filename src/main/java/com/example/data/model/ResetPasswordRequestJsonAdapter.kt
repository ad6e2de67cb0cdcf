/*
 * Converts ResetPasswordRequest to and from JSON objects with Moshi. fromJson walks the object's
 * keys through a fixed option table. It keeps the three required strings and six optional ones in
 * locals, and records in a bit mask which optional keys appeared. After the object closes it calls
 * the primary constructor directly, or, when an optional key was absent, a cached reflective
 * constructor that fills the class's defaults. toJson writes all nine keys in the same order as
 * the table.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ResetPasswordRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ResetPasswordRequest>() {
    /**
     * The result is GeneratedJsonAdapter(ResetPasswordRequest); 42 is only the builder's starting
     * capacity.
     */
    override fun toString(): String {
        val builder = StringBuilder(42)
        builder.append("GeneratedJsonAdapter(").append("ResetPasswordRequest").append(')')
        return builder.toString()
    }

    /**
     * Index order here must match the when branches in fromJson: indices 0 to 2 are the required
     * keys and 3 to 8 the optional ones.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("password_reset_token",
            "new_password", "confirm_password", "reset_token", "token", "password",
            "password_confirmation", "email", "login")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "password_reset_token")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "reset_token")

    /**
     * The constructor that takes the nine strings plus an int mask and a marker is looked up on
     * the first read that misses an optional key, then reused. It is volatile so other threads see
     * the stored reference, and concurrent first reads may each look it up.
     */
    @Volatile
    private var constructorRef: Constructor<ResetPasswordRequest>? = null

    override fun fromJson(reader: JsonReader): ResetPasswordRequest {
        var password_reset_token: String? = null
        var new_password: String? = null
        var confirm_password: String? = null
        var reset_token: String? = null
        var token: String? = null
        var password: String? = null
        var password_confirmation: String? = null
        var email: String? = null
        var login: String? = null
        // Starts with every bit set; reading optional key index i (3 to 8) clears bit i, so a bit
        // still set later means that parameter was absent and its default should apply.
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
                    // A JSON null for a required key fails here at once, while a missing key is
                    // caught only after endObject. A repeated key keeps its last value.
                    password_reset_token = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("password_reset_token", "password_reset_token",
                            reader)
                }
                1 -> {
                    new_password = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("new_password", "new_password", reader)
                }
                2 -> {
                    confirm_password = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("confirm_password", "confirm_password", reader)
                }
                3 -> {
                    // An explicit JSON null still clears the bit, so null is passed to the
                    // constructor rather than the default.
                    reset_token = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    token = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    password = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    password_confirmation = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    login = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffe07 is -1 with bits 3 through 8 cleared, which happens only when all six optional
        // keys were read. Example: a body with the three required keys and only email leaves mask0
        // at 0xffffff7f, so control goes to the reflective path below.
        if (mask0 == 0xfffffe07.toInt()) {
            // All parameters with reflection defaults are assigned, call the primary constructor
            // directly
            return ResetPasswordRequest(
                password_reset_token = password_reset_token ?: throw
                        Util.missingProperty("password_reset_token", "password_reset_token", reader),
                new_password = new_password ?: throw
                        Util.missingProperty("new_password", "new_password", reader),
                confirm_password = confirm_password ?: throw
                        Util.missingProperty("confirm_password", "confirm_password", reader),
                reset_token = reset_token,
                token = token,
                password = password,
                password_confirmation = password_confirmation,
                email = email,
                login = login
            )
        }

        // Reflective access has already set all defaults, but we have to construct the object
        // and pass 'null's in for all absent parameters
        val localConstructor: Constructor<ResetPasswordRequest> = this.constructorRef ?:
                ResetPasswordRequest::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }
        // Arguments follow the declared parameter order, then the mask and a null marker. The set
        // mask bits make the constructor apply the class's defaults for the absent optional keys,
        // and the required values are still checked for absence first.
        return localConstructor.newInstance(password_reset_token ?: throw
                Util.missingProperty("password_reset_token", "password_reset_token", reader),
                new_password ?: throw Util.missingProperty("new_password", "new_password", reader),
                confirm_password ?: throw
                        Util.missingProperty("confirm_password", "confirm_password", reader),
                reset_token, token, password, password_confirmation, email, login, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: ResetPasswordRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("password_reset_token")
        stringAdapter.toJson(writer, value_.password_reset_token)
        writer.name("new_password")
        stringAdapter.toJson(writer, value_.new_password)
        writer.name("confirm_password")
        stringAdapter.toJson(writer, value_.confirm_password)
        writer.name("reset_token")
        // Null optional values are handed to the writer as nulls; whether the name then appears in
        // the output depends on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.reset_token)
        writer.name("token")
        nullableStringAdapter.toJson(writer, value_.token)
        writer.name("password")
        nullableStringAdapter.toJson(writer, value_.password)
        writer.name("password_confirmation")
        nullableStringAdapter.toJson(writer, value_.password_confirmation)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("login")
        nullableStringAdapter.toJson(writer, value_.login)
        writer.endObject()
    }
}
