/*
 * Immutable pair of two required flags, success and saved, with value equality.
 */
package com.example.data.model

data class SaveToggleResult(val success: Boolean, val saved: Boolean)
