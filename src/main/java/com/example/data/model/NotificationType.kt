/*
 * Maps the server's notification type strings onto a fixed set of categories.
 */
package com.example.data.model

import java.util.Locale

enum class NotificationType {
    FOLLOW,
    LIKE,
    COMMENT,
    MATCH,
    MESSAGE,
    CRUSH,
    SYSTEM,
    /**
     * UNKNOWN is the catch-all that fromString returns for null or unlisted input.
     */
    UNKNOWN;

    companion object {
        fun fromString(typeStr: String?): NotificationType {
            if (typeStr == null) return UNKNOWN
            // Matching ignores case and surrounding whitespace, so " Like_Post " gives LIKE.
            return when (typeStr.lowercase(Locale.ROOT).trim()) {
                "follow", "new_follower", "user_follow", "follower" -> FOLLOW
                "like", "like_post", "post_like", "story_like" -> LIKE
                "comment", "comment_post", "post_comment" -> COMMENT
                "match", "mutual_match", "crush_match", "mutual_crush" -> MATCH
                "message", "direct_message", "chat", "dm" -> MESSAGE
                "crush", "secret_crush", "crush_sent" -> CRUSH
                "system", "announcement", "welcome" -> SYSTEM
                else -> UNKNOWN
            }
        }
    }
}
