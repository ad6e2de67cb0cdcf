/*
 * Reads and writes DeleteGalleryPhotoRequest as a JSON object with one numeric "photo_id" field.
 * fromJson finds the name by index, skips any other keys, and throws a Moshi exception on a null
 * or missing id. toJson writes just that field and refuses a null value.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi JsonAdapter for DeleteGalleryPhotoRequest.
 */
class DeleteGalleryPhotoRequestJsonAdapter(moshi: Moshi) : JsonAdapter<DeleteGalleryPhotoRequest>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "photo_id"
    )

    /**
     * javaPrimitiveType is always non-null for Long, so the !! cannot fail. "photo_id" only labels
     * errors.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "photo_id")

    override fun toString(): String = "GeneratedJsonAdapter(DeleteGalleryPhotoRequest)"

    override fun fromJson(reader: JsonReader): DeleteGalleryPhotoRequest {
        var photoId: Long? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // If photo_id appears more than once, the last value read wins.
                    photoId = longAdapter.fromJson(reader)
                    if (photoId == null) {
                        throw Util.unexpectedNull("photo_id", "photo_id", reader)
                    }
                }
                -1 -> {
                    // Unrecognised names and their values are skipped, not rejected.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // An absent key raises missingProperty instead of defaulting to 0.
        return DeleteGalleryPhotoRequest(
            photo_id = photoId ?: throw Util.missingProperty("photo_id", "photo_id", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: DeleteGalleryPhotoRequest?) {
        // Nullable values must be wrapped with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("photo_id")
        longAdapter.toJson(writer, value_.photo_id)
        writer.endObject()
    }
}
