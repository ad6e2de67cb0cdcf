/*
 * Converts VerifyResetOtpRequest to and from a JSON object with the keys reset_token, otp, token,
 * email and login, using Moshi. fromJson matches each name against the options table and reads
 * values through two delegate string adapters. It records in a bit mask which of the three
 * nullable fields appeared. When any of them is absent, it builds the object through a reflective
 * default-argument constructor, cached in constructorRef. toJson writes all five keys in a fixed
 * order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class VerifyResetOtpRequestJsonAdapter(moshi: Moshi) : JsonAdapter<VerifyResetOtpRequest>() {
    /**
     * The position of each name is the index that selectName returns, so this order must match the
     * when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("reset_token", "otp", "token", "email", "login")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "reset_token")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "token")

    @Volatile
    private var constructorRef: Constructor<VerifyResetOtpRequest>? = null

    override fun toString(): String = buildString(43) {
            append("GeneratedJsonAdapter(").append("VerifyResetOtpRequest").append(')')
        }

    override fun fromJson(reader: JsonReader): VerifyResetOtpRequest {
        var reset_token: String? = null
        var otp: String? = null
        var token: String? = null
        var email: String? = null
        var login: String? = null
        // Starts with every bit set; bits 2, 3 and 4 are cleared when token, email and login are
        // read, even if the value is JSON null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    reset_token = stringAdapter.fromJson(reader)
                    if (reset_token == null) {
                        // An explicit JSON null for a required key fails here, while a missing key
                        // fails only after the object ends.
                        throw Util.unexpectedNull("reset_token", "reset_token", reader)
                    }
                }
                1 -> {
                    otp = stringAdapter.fromJson(reader)
                    if (otp == null) {
                        throw Util.unexpectedNull("otp", "otp", reader)
                    }
                }
                2 -> {
                    token = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    login = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffffe3 is -1 with bits 2 to 4 cleared, meaning all three optional keys were present.
        // If only token was sent, mask0 is 0xfffffffb, and the set bits 3 and 4 make email and
        // login take their defaults.
        if (mask0 == 0xffffffe3.toInt()) {
            return VerifyResetOtpRequest(
    		    reset_token = reset_token ?: throw Util.missingProperty("reset_token", "reset_token", reader),
                otp = otp ?: throw Util.missingProperty("otp", "otp", reader),
                token = token,
                email = email,
                login = login)
        } else {
            // Looks up the synthetic constructor that takes the five strings, an Int mask and a
            // marker, and stores it for later calls.
            @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<VerifyResetOtpRequest> = this.constructorRef ?:
                VerifyResetOtpRequest::class.java.getDeclaredConstructor(kotlin.String::class.java,
                    kotlin.String::class.java, kotlin.String::class.java, kotlin.String::class.java,
                    kotlin.String::class.java, kotlin.Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
    		    reset_token ?: throw Util.missingProperty("reset_token", "reset_token", reader),
                otp ?: throw Util.missingProperty("otp", "otp", reader),
                token,
                email,
                login,
                mask0,
                /* DefaultConstructorMarker */ null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: VerifyResetOtpRequest?) {
        // A null value throws, so callers need nullSafe() to write null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("reset_token")
        stringAdapter.toJson(writer, value_.reset_token)
        writer.name("otp")
        stringAdapter.toJson(writer, value_.otp)
        writer.name("token")
        nullableStringAdapter.toJson(writer, value_.token)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("login")
        nullableStringAdapter.toJson(writer, value_.login)
        writer.endObject()
    }
}
