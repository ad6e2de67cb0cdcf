/*
 * Turns loosely shaped notification JSON into CrushNotification values by trying several
 * alternative keys for each field and rejecting entries without a positive id. fromJson resolves
 * the fields in a fixed order: id, type, text, actor, target ids, read flag, then timestamp. The
 * actor must be resolved before userId, because userId falls back to the actor's id. listFromJson
 * walks a JSONArray, keeps array order, and drops entries that are not objects or that fromJson
 * rejects.
 */
package com.example.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Notification entity parsed from JSON, tolerating several alternative key names.
 */
data class CrushNotification(
    val id: Long,
    val type: NotificationType,
    val rawType: String,
    val title: String? = null,
    val message: String? = null,
    val actor: NotificationActor? = null,
    val postId: Long? = null,
    val userId: Long? = null,
    val matchId: Long? = null,
    val isRead: Boolean = false,
    val createdAt: String? = null
) {
    companion object {
        /**
         * Builds a CrushNotification from JSON, or returns null when no positive id is present.
         */
        fun fromJson(json: JSONObject): CrushNotification? {
            // "id" wins over "notification_id". When both are absent, the fallback 0 makes the
            // next line reject the entry.
            val id = json.optLong("id", json.optLong("notification_id", 0L))
            if (id <= 0L) return null

            // The raw string is kept next to the parsed type. It defaults to "unknown" when the
            // key is missing.
            val rawType = json.optString("type", "unknown")
            val type = NotificationType.fromString(rawType)

            // Blank text is turned into null, so callers only need a null check.
            val title = json.optString("title", "").takeIf { it.isNotBlank() }
            // Uses "message", then "text", then "content". The fallbacks are only used when the
            // earlier key is absent.
            val message = json.optString("message", json.optString("text", json.optString("content", ""))).takeIf { it.isNotBlank() }

            // Map actor details (sender/user)
            val actorJson = json.optJSONObject("actor")
                ?: json.optJSONObject("user")
                ?: json.optJSONObject("sender")
            
            val actor = NotificationActor.fromJson(actorJson)
            
            // If no nested object, try direct keys
            val directActor = if (actor == null) {
                // Flat id keys are tried in this order: actor_id, user_id, sender_id. For example,
                // {"user_id": 7} with no nested object gives an actor with id 7 and username
                // "student_7".
                val actorId = json.optLong("actor_id", json.optLong("user_id", json.optLong("sender_id", 0L)))
                if (actorId > 0L) {
                    NotificationActor(
                        actorId,
                        json.optString("actor_name", json.optString("user_name", json.optString("name", "Student"))),
                        json.optString("actor_username", json.optString("username", "student_$actorId")),
                        parseCleanString(json.opt("actor_avatar")) ?: parseCleanString(json.opt("profile_photo")),
                        false
                    )
                } else null
            } else actor

            // Zero or negative ids become null, as do missing ones.
            val postId = json.optLong("post_id", 0L).takeIf { it > 0L }
            // Because the fallback is the resolved actor's id, userId is non-null whenever an
            // actor exists. With {"user_id": 7}, both actor.id and userId are 7.
            val userId = json.optLong("user_id", json.optLong("target_id", 0L)).takeIf { it > 0L }
                ?: directActor?.id
            val matchId = json.optLong("match_id", 0L).takeIf { it > 0L }

            // A boolean "is_read" value takes precedence over the numeric/string checks
            val isRead = json.optBoolean(
                "is_read",
                json.optInt("is_read", 0) == 1
                    || json.optInt("read", 0) == 1
                    || json.optBoolean("read", false)
                    || json.optString("is_read", "0") == "1"
                    || json.optString("read", "0") == "1"
            )

            // Kept as the raw string with no date parsing.
            val createdAt = json.optString("created_at", json.optString("timestamp", json.optString("time", ""))).takeIf { it.isNotBlank() }

            // directActor is either the actor from the nested object or the one built from the
            // flat keys.
            return CrushNotification(
                id = id,
                type = type,
                rawType = rawType,
                title = title,
                message = message,
                actor = directActor,
                postId = postId,
                userId = userId,
                matchId = matchId,
                isRead = isRead,
                createdAt = createdAt
            )
        }

        /**
         * Parses a list from JSONArray safely.
         */
        fun listFromJson(array: JSONArray?): List<CrushNotification> {
            // A null array gives an empty list rather than an error.
            if (array == null) return emptyList()
            val list = mutableListOf<CrushNotification>()
            for (i in 0 until array.length()) {
                // optJSONObject yields null for items that are not objects, and those items are
                // skipped silently.
                val obj = array.optJSONObject(i)
                if (obj != null) {
                    fromJson(obj)?.let { list.add(it) }
                }
            }
            return list
        }
    }
}
