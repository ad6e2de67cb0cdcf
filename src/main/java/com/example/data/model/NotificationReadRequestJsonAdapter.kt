/*
 * Moshi adapter that reads and writes NotificationReadRequest as a JSON object with
 * "notification_id" and "id" keys. fromJson records in a bit mask whether "id" appeared. If it
 * did, it calls the normal constructor. Otherwise it calls the defaults constructor through
 * reflection, so id takes its default of notification_id. That reflected constructor is cached in
 * a volatile field after the first lookup.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class NotificationReadRequestJsonAdapter(moshi: Moshi) : JsonAdapter<NotificationReadRequest>()
    {
    private val options: JsonReader.Options = JsonReader.Options.of("notification_id", "id")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
             emptySet(), "notification_id")

    @Volatile
    private var constructorRef: Constructor<NotificationReadRequest>? = null

    override fun toString(): String = buildString(45) { append("GeneratedJsonAdapter(").append("NotificationReadRequest").append(')') }

    override fun fromJson(reader: JsonReader): NotificationReadRequest {
        var notification_id: Long? = null
        var id: Long = 0L
        // All bits start set, and bit 1 is cleared once "id" is read, which marks that its default
        // must not be applied.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> notification_id = longAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("notification_id", "notification_id", reader)
                1 -> {
                    id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
            }
        }
        reader.endObject()
        // -3 is -1 with bit 1 cleared, so this branch runs only when "id" was present.
        if (mask0 == -0x00000003) {
            if (notification_id == null) throw Util.missingProperty("notification_id", "notification_id", reader)
            return NotificationReadRequest(
                notification_id = notification_id,
                id = id
            )
        } else {
            // The constructor taking two longs, the mask and the marker is looked up on first use
            // and stored, and later calls reuse it.
            val localConstructor: Constructor<NotificationReadRequest> = this.constructorRef ?:
                    NotificationReadRequest::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            if (notification_id == null) throw Util.missingProperty("notification_id", "notification_id", reader)
            // Bit 1 is still set, so the defaults constructor fills id from notification_id, and
            // {"notification_id":7} yields id 7.
            return localConstructor.newInstance(
                notification_id,
                id,
                mask0,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: NotificationReadRequest?) {
        // A null value is rejected rather than written as JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("notification_id")
        longAdapter.toJson(writer, value_.notification_id)
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.endObject()
    }
}
