/*
 * Moshi adapter that reads and writes FollowUserItem as a JSON object with snake_case keys.
 * Reading walks the object once. Each key is matched by its position in options, its value is
 * stored in a local, and that key's bit is cleared in a mask. Afterwards the mask decides the
 * constructor: the primary one when all nine keys were seen, otherwise the reflective defaults
 * constructor, which fills in the absent properties. Writing emits all nine keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FollowUserItemJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FollowUserItem>() {
    /**
     * The index of each name is both the case number selectName returns and the mask bit cleared
     * for it. Reordering this list means changing both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "username",
            "profile_photo", "college", "course", "academic_year", "is_following",
            "is_college_verified")
    /**
     * Each value type gets one adapter, shared by every property of that type. For non-null
     * properties, the result is checked for null after each read.
     */
    private val longAdapter: JsonAdapter<Long> =
            moshi.adapter(Long::class.javaPrimitiveType, setOf(), "id")
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, setOf(), "name")
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, setOf(), "profilePhoto")
    private val nullableIntAdapter: JsonAdapter<Int?> =
            moshi.adapter(Int::class.javaObjectType, setOf(), "academicYear")
    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.javaPrimitiveType, setOf(), "isFollowing")

    @Volatile
    private var constructorRef: Constructor<FollowUserItem>? = null

    override fun fromJson(reader: JsonReader): FollowUserItem {
        // Starting values matter only for parameters whose mask bit stays set. The defaults
        // constructor replaces those values, so name and username may start as null.
        var id: Long? = 0L
        var name: String? = null
        var username: String? = null
        var profilePhoto: String? = null
        var college: String? = null
        var course: String? = null
        var academicYear: Int? = null
        var isFollowing: Boolean? = false
        var isCollegeVerified: Boolean? = false
        var localConstructor: Constructor<FollowUserItem>? = null
        // Each cleared bit marks a property that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // -1 means the key is not in options. Its name and value are skipped, so unknown
            // fields are tolerated.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for a non-null property throws. It does not fall back
                    // to the default.
                    id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                    // 0xfffffffe clears bit 0, the id bit. Each later case clears bit n for
                    // options index n; for example, index 8 clears 0x100.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username", "username", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    // A nullable property stores a JSON null as-is, and its key still counts as
                    // present.
                    profilePhoto = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    college = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    course = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    academicYear = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    isFollowing = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isFollowing", "is_following", reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    isCollegeVerified = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isCollegeVerified", "is_college_verified", reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffe00 is -1 with the low nine bits cleared, so it means all nine keys were seen. A
        // repeated key clears the same bit again, and the last value read wins.
        if (mask0 == 0xfffffe00.toInt()) {
            // Every property was present, so the primary constructor can be used directly
            return FollowUserItem(
                id = id as Long,
                name = name as String,
                username = username as String,
                profilePhoto = profilePhoto,
                college = college,
                course = course,
                academicYear = academicYear,
                isFollowing = isFollowing as Boolean,
                isCollegeVerified = isCollegeVerified as Boolean
            )
        } else {
            // Missing properties fall back to their defaults via the synthetic defaults constructor
            localConstructor = this.constructorRef
            if (localConstructor == null) {
                // The defaults constructor takes the nine properties, then the int mask that says
                // which ones to default, then the marker type. It is cached in constructorRef
                // after the lookup.
                localConstructor = FollowUserItem::class.java.getDeclaredConstructor(
                    Long::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaObjectType,
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                this.constructorRef = localConstructor
            }
            // Example: JSON with only id and name leaves mask0 = 0xfffffffc, so username through
            // isCollegeVerified get their defaults. The trailing null fills the marker parameter.
            return localConstructor.newInstance(
                id,
                name,
                username,
                profilePhoto,
                college,
                course,
                academicYear,
                isFollowing,
                isCollegeVerified,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: FollowUserItem?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All nine keys are written in options order, even when a value equals its default.
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("username")
        stringAdapter.toJson(writer, value_.username)
        writer.name("profile_photo")
        nullableStringAdapter.toJson(writer, value_.profilePhoto)
        writer.name("college")
        nullableStringAdapter.toJson(writer, value_.college)
        writer.name("course")
        nullableStringAdapter.toJson(writer, value_.course)
        writer.name("academic_year")
        nullableIntAdapter.toJson(writer, value_.academicYear)
        writer.name("is_following")
        booleanAdapter.toJson(writer, value_.isFollowing)
        writer.name("is_college_verified")
        booleanAdapter.toJson(writer, value_.isCollegeVerified)
        writer.endObject()
    }

    /**
     * Capacity 36 is exactly the length of the text built here.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("FollowUserItem").append(')')
    }
}
