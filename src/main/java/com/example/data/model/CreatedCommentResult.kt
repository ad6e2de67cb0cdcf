package com.example.data.model

import org.json.JSONObject

/**
 * The username may be null, but the text may not. The id is 0 when the server sends none.
 */
data class CreatedCommentResult(
    val text: String,
    val username: String?,
    val id: Long = 0L
) {
    companion object {
        /**
         * Reads "comment.id", "comment.text" and "comment.user.username". The submitted text is used only when
         * "comment" is absent; a comment object without "text" yields an empty string.
         */
        fun fromJson(json: JSONObject, submittedText: String): CreatedCommentResult {
            val commentObj = json.optJSONObject("comment")
            val text = commentObj?.optString("text") ?: submittedText
            val handle = commentObj?.optJSONObject("user")?.optString("username")
            return CreatedCommentResult(text, handle, commentObj?.optLong("id") ?: 0L)
        }
    }
}
