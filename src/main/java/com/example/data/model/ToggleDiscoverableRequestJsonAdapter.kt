/*
 * Reads and writes ToggleDiscoverableRequest as a JSON object with six nullable boolean keys,
 * using Moshi. Reading matches each key against a fixed options table and records in a bitmask
 * which of the six keys were seen. When all six appear, the primary constructor is used. Otherwise
 * the defaults constructor is used, so each absent field takes the class's default; that
 * constructor is looked up once and cached. Writing names all six keys in the same fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ToggleDiscoverableRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ToggleDiscoverableRequest>() {
    /**
     * The index of each name here is the branch number in fromJson and the bit it clears, so the
     * order must stay aligned.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "is_discoverable", "discoverable", "status", "state", "value", "enabled"
    )

    /**
     * One adapter serves all six fields; the boxed Boolean type lets a JSON null read as null.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "is_discoverable")

    @Volatile
    private var constructorRef: Constructor<ToggleDiscoverableRequest>? = null

    override fun toString(): String = buildString(47) {
        append("GeneratedJsonAdapter(").append("ToggleDiscoverableRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): ToggleDiscoverableRequest {
        var is_discoverable: Boolean? = null
        var discoverable: Boolean? = null
        var status: Boolean? = null
        var state: Boolean? = null
        var value: Boolean? = null
        var enabled: Boolean? = null
        // Bits of fields that were not present in the JSON stay set
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    is_discoverable = nullableBooleanAdapter.fromJson(reader)
                    // The bit is cleared even when the value is JSON null, so an explicit null
                    // stays null instead of taking the default.
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    discoverable = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    status = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    state = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    value = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    enabled = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                -1 -> {
                    // Keys outside the six are skipped with their values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -64 is -1 with its low six bits cleared, which happens only when all six keys were seen.
        if (mask0 == -64) {
            return ToggleDiscoverableRequest(
                is_discoverable = is_discoverable,
                discoverable = discoverable,
                status = status,
                state = state,
                value = value,
                enabled = enabled
            )
        } else {
            // Missing fields are filled in through the synthetic defaults constructor
            val localConstructor: Constructor<ToggleDiscoverableRequest> = this.constructorRef
                ?: ToggleDiscoverableRequest::class.java.getDeclaredConstructor(
                    Boolean::class.javaObjectType,
                    Boolean::class.javaObjectType,
                    Boolean::class.javaObjectType,
                    Boolean::class.javaObjectType,
                    Boolean::class.javaObjectType,
                    Boolean::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // Each bit still set tells the constructor to use that field's default. For example,
            // {"is_discoverable":true} leaves mask0 = -2, so the other five fields become true.
            // The trailing null fills the marker parameter.
            return localConstructor.newInstance(
                is_discoverable,
                discoverable,
                status,
                state,
                value,
                enabled,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: ToggleDiscoverableRequest?) {
        if (value_ == null) {
            // A null request can't be written directly; the nullSafe wrapper named in the message
            // is needed.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All six names are written in a fixed order whatever their values, which keeps the output
        // shape matching the options table.
        writer.beginObject()
        writer.name("is_discoverable")
        nullableBooleanAdapter.toJson(writer, value_.is_discoverable)
        writer.name("discoverable")
        nullableBooleanAdapter.toJson(writer, value_.discoverable)
        writer.name("status")
        nullableBooleanAdapter.toJson(writer, value_.status)
        writer.name("state")
        nullableBooleanAdapter.toJson(writer, value_.state)
        writer.name("value")
        nullableBooleanAdapter.toJson(writer, value_.value)
        writer.name("enabled")
        nullableBooleanAdapter.toJson(writer, value_.enabled)
        writer.endObject()
    }
}
