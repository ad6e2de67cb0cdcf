/*
 * Wraps one Long story id in a data class with value equality.
 */
package com.example.data.model

data class StoryIdRequest(
    val story_id: Long
)
