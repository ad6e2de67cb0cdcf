package com.example.data.model

import com.squareup.moshi.JsonClass

// Every field left out defaults to the value of is_discoverable
@JsonClass(generateAdapter = true)
data class ToggleDiscoverableRequest(
    val is_discoverable: Boolean? = null,
    val discoverable: Boolean? = is_discoverable,
    val status: Boolean? = is_discoverable,
    val state: Boolean? = is_discoverable,
    val value: Boolean? = is_discoverable,
    val enabled: Boolean? = is_discoverable
)
