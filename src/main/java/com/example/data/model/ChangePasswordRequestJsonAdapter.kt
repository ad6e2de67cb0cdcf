/*
 * Converts ChangePasswordRequest to and from JSON with Moshi, matching seven string properties
 * against the names in options. fromJson reads each value into a local and records in mask0 which
 * of the four defaulted properties it saw. It then calls either the primary constructor or a
 * reflective constructor that fills the unseen ones from their defaults. That reflective
 * constructor is looked up once and kept in constructorRef. toJson writes all seven properties
 * back under the same names in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ChangePasswordRequestJsonAdapter(moshi: Moshi) :
	JsonAdapter<ChangePasswordRequest>() {
	/**
	 * The index of each name here is what selectName returns, so the when branches 0 to 6 must
	 * stay in step with this order.
	 */
	private val options: JsonReader.Options = JsonReader.Options.of("current_password",
			"old_password", "new_password", "confirm_password", "confirm_new_password",
			"password_confirmation", "confirmPassword")

	/**
	 * One adapter serves all seven properties; a JSON null read through it comes back as null,
	 * which every branch below rejects.
	 */
	private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
			emptySet(), "current_password")

	/**
	 * Cached reflective constructor; volatile so a lookup stored by one thread is seen by others,
	 * and a race only repeats the lookup.
	 */
	@Volatile
	private var constructorRef: Constructor<ChangePasswordRequest>? = null

	/**
	 * 43 is the exact length of the result: 21 characters of prefix, 21 of class name and 1
	 * closing parenthesis.
	 */
	override fun toString(): String = buildString(43) {
			append("GeneratedJsonAdapter(").append("ChangePasswordRequest").append(')')
			}

	override fun fromJson(reader: JsonReader): ChangePasswordRequest {
		var current_password: String? = null
		var old_password: String? = null
		var new_password: String? = null
		var confirm_password: String? = null
		var confirm_new_password: String? = null
		var password_confirmation: String? = null
		var confirmPassword: String? = null
		// A set bit i means property i was not read and should take its default, so -1 starts with
		// every property unread; only bits 1, 4, 5 and 6 are ever cleared.
		var mask0 = -1
		reader.beginObject()
		while (reader.hasNext()) {
			// A repeated name overwrites the value read earlier; unknown names are skipped with
			// their values.
			when (reader.selectName(options)) {
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					reader.skipValue()
				}
				0 -> {
					current_password = stringAdapter.fromJson(reader)
					// A JSON null fails here and names the property, rather than being treated as
					// absent.
					if (current_password == null) {
						throw Util.unexpectedNull("current_password", "current_password",
								reader)
					}
				}
				1 -> {
					old_password = stringAdapter.fromJson(reader)
					if (old_password == null) {
						throw Util.unexpectedNull("old_password", "old_password",
								reader)
					}
					// Clears bit 1 (0x2) to record that old_password was read.
					mask0 = mask0 and 0x2.inv()
				}
				2 -> {
					new_password = stringAdapter.fromJson(reader)
					if (new_password == null) {
						throw Util.unexpectedNull("new_password", "new_password",
								reader)
					}
				}
				3 -> {
					confirm_password = stringAdapter.fromJson(reader)
					if (confirm_password == null) {
						throw Util.unexpectedNull("confirm_password", "confirm_password",
								reader)
					}
				}
				4 -> {
					confirm_new_password = stringAdapter.fromJson(reader)
					if (confirm_new_password == null) {
						throw Util.unexpectedNull("confirm_new_password",
								"confirm_new_password", reader)
					}
					mask0 = mask0 and 0x10.inv()
				}
				5 -> {
					password_confirmation = stringAdapter.fromJson(reader)
					if (password_confirmation == null) {
						throw Util.unexpectedNull("password_confirmation",
								"password_confirmation", reader)
					}
					mask0 = mask0 and 0x20.inv()
				}
				6 -> {
					confirmPassword = stringAdapter.fromJson(reader)
					if (confirmPassword == null) {
						throw Util.unexpectedNull("confirmPassword", "confirmPassword",
								reader)
					}
					mask0 = mask0 and 0x40.inv()
				}
			}
		}
		reader.endObject()
		// All optional properties were present, so the primary constructor can be used.
		if (mask0 == -115) {
			// The three properties without defaults are checked on both constructor paths.
			if (current_password == null) {
				throw Util.missingProperty("current_password", "current_password",
						reader)
			}
			if (new_password == null) {
				throw Util.missingProperty("new_password", "new_password", reader)
			}
			if (confirm_password == null) {
				throw Util.missingProperty("confirm_password", "confirm_password",
						reader)
			}
			// These !! cannot fail, because each of the four bits is cleared only after a non-null
			// read of its property.
			return ChangePasswordRequest(current_password!!,
					old_password!!,
					new_password!!,
					confirm_password!!,
					confirm_new_password!!,
					password_confirmation!!,
					confirmPassword!!)
		}
		// Otherwise the synthetic constructor takes the seven strings, the mask and a marker, and
		// fills each argument whose bit is still set from its default.
		val localConstructor: Constructor<ChangePasswordRequest> =
				this.constructorRef ?:
				ChangePasswordRequest::class.java.getDeclaredConstructor(
				String::class.java, String::class.java, String::class.java,
				String::class.java, String::class.java, String::class.java,
				String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
			this.constructorRef = it
		}
		if (current_password == null) {
			throw Util.missingProperty("current_password", "current_password", reader)
		}
		if (new_password == null) {
			throw Util.missingProperty("new_password", "new_password", reader)
		}
		if (confirm_password == null) {
			throw Util.missingProperty("confirm_password", "confirm_password", reader)
		}
		// Example: JSON holding only current_password, new_password and confirm_password leaves
		// mask0 at -1, so the other four take their defaults.
		return localConstructor.newInstance(
			current_password,
			old_password,
			new_password,
			confirm_password,
			confirm_new_password,
			password_confirmation,
			confirmPassword,
			mask0,
			null,
		)
	}

	override fun toJson(writer: JsonWriter, value_: ChangePasswordRequest?) {
		// A null request is refused here; wrapping the adapter with nullSafe() is the way to write
		// a JSON null.
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		// All seven names are written every time, including ones that took defaults when read.
		writer.beginObject()
		writer.name("current_password")
		stringAdapter.toJson(writer, value_.current_password)
		writer.name("old_password")
		stringAdapter.toJson(writer, value_.old_password)
		writer.name("new_password")
		stringAdapter.toJson(writer, value_.new_password)
		writer.name("confirm_password")
		stringAdapter.toJson(writer, value_.confirm_password)
		writer.name("confirm_new_password")
		stringAdapter.toJson(writer, value_.confirm_new_password)
		writer.name("password_confirmation")
		stringAdapter.toJson(writer, value_.password_confirmation)
		writer.name("confirmPassword")
		stringAdapter.toJson(writer, value_.confirmPassword)
		writer.endObject()
	}
}
