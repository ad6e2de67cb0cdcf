/*
 * Builds one StoryUserGroup from a loosely shaped JSON object. The author's details come from a
 * nested "user" or "author" object, or else from the top level. Each of id, name, username,
 * avatar, college and stories is read by trying several keys in a fixed order. Stories come from
 * an array, or from the object itself when it looks like a single story. The result is null for
 * null input, or when the object yields neither a user id nor any story.
 */
package com.example.data.model

import com.example.core.api.MediaUrlResolver
import org.json.JSONArray
import org.json.JSONObject

/**
 * hasUnviewed and isCurrentUser are decided in fromJson from explicit flags, falling back to the
 * parsed stories and the caller's user id.
 */
data class StoryUserGroup(
    val userId: Long,
    val name: String,
    val username: String,
    val profilePhoto: String?,
    val college: String?,
    val hasUnviewed: Boolean,
    val stories: List<StoryItem>,
    val isCurrentUser: Boolean = false
) {
    companion object {
        /**
         * currentUserId is optional; passing null or a value of zero or below means isCurrentUser
         * can only come from the JSON flags.
         */
        fun fromJson(json: JSONObject?, currentUserId: Long? = null): StoryUserGroup? {
            if (json == null) return null
            
            // 1. RESOLVE AUTHOR OBJECT
            val userObj = json.optJSONObject("user") ?: json.optJSONObject("author")
            
            // 2. RESOLVE USER ID
            val userId = when {
                // The nested object wins, so {"user":{"id":5},"user_id":9} gives 5.
                userObj != null && userObj.has("id") -> userObj.optLong("id", 0L)
                userObj != null && userObj.has("user_id") -> userObj.optLong("user_id", 0L)
                json.has("user_id") -> json.optLong("user_id", 0L)
                // A top-level "id" counts as the user id only beside a "stories" array; a
                // single-story object with only "id" falls through to "author_id" or 0.
                json.has("id") && json.optJSONArray("stories") != null -> json.optLong("id", 0L)
                json.has("author_id") -> json.optLong("author_id", 0L)
                else -> 0L
            }
            
            // optString gives "" for a missing key, which would stop each chain below, so keys are
            // read as cleaned text: missing, blank or "null" give null and the next key is tried.
            fun JSONObject.str(key: String): String? = parseCleanString(opt(key))

            // 3. RESOLVE NAME (Fallback guarantee)
            val name = (userObj?.str("name") 
                ?: userObj?.str("author_name") 
                ?: userObj?.str("full_name") 
                ?: userObj?.str("username") 
                ?: json.str("name") 
                ?: json.str("author_name") 
                ?: json.str("user_name") 
                ?: json.str("full_name") 
                ?: json.str("username") 
                ?: "CRUSH Member").ifBlank { "CRUSH Member" }
                
            // 4. RESOLVE USERNAME
            val username = (userObj?.str("username") 
                ?: userObj?.str("author_username") 
                ?: json.str("username") 
                ?: json.str("author_username") 
                ?: "").trim()
                
            // 5. RESOLVE AVATAR (Multi-fallback coverage)
            val rawAvatar = userObj?.str("profile_photo")
                ?: userObj?.str("avatar")
                ?: userObj?.str("avatar_url")
                ?: json.str("profile_photo")
                ?: json.str("avatar")
                ?: json.str("avatar_url")
                ?: json.str("author_avatar")
            // str already gives null for a missing, blank or "null" value, which means no photo.
            val profilePhoto = if (rawAvatar.isNullOrBlank() || rawAvatar == "null") null else rawAvatar
            
            // 6. RESOLVE COLLEGE
            val college = (userObj?.str("college") ?: json.str("college")).let {
                // A blank college, or the text "null", gives null, so callers only see real
                // values.
                if (it.isNullOrBlank() || it == "null") null else it
            }
            
            // 7. RESOLVE STORIES (Multi-depth array discovery)
            val storiesList = mutableListOf<StoryItem>()
            // A top-level "stories" array is tried first, then "items", then the nested object's
            // "stories".
            val storiesArray: JSONArray? = json.optJSONArray("stories") 
                ?: json.optJSONArray("items")
                ?: userObj?.optJSONArray("stories")
                
            if (storiesArray != null) {
                for (j in 0 until storiesArray.length()) {
                    val sObj = storiesArray.optJSONObject(j)
                    // Entries for which StoryItem.fromJson returns null are dropped, so the list
                    // may be shorter than the array.
                    val storyItem = StoryItem.fromJson(sObj)
                    if (storyItem != null) {
                        storiesList.add(storyItem)
                    }
                }
            } else {
                // The JSON object itself might be the story payload (single story format)
                val singleStory = StoryItem.fromJson(json)
                // A lone story is kept only with media or text; otherwise the object adds nothing
                // and may end up rejected below.
                if (singleStory != null && (singleStory.mediaUrl != null || singleStory.textContent != null)) {
                    storiesList.add(singleStory)
                }
            }
            
            // If we lack both an ID and stories, reject this payload
            if (storiesList.isEmpty() && userId == 0L) return null
            
            // An explicit "has_unviewed" wins; otherwise it is true when any story has viewedByMe
            // false, and false for an empty list.
            val hasUnviewed = json.optBoolean("has_unviewed", storiesList.any { !it.viewedByMe })
            // Any single flag is enough; the id match needs a positive currentUserId, so a userId
            // of 0 is never marked as the current user.
            val isCurrentUser = (userObj?.optBoolean("is_me", false) ?: false) ||
                                json.optBoolean("is_me", false) ||
                                json.optBoolean("is_current_user", false) ||
                                (currentUserId != null && currentUserId > 0L && userId == currentUserId)
                                
            // The avatar is passed through MediaUrlResolver.resolve, while the other fields are
            // stored as resolved above.
            return StoryUserGroup(
                userId = userId,
                name = name,
                username = username,
                profilePhoto = MediaUrlResolver.resolve(profilePhoto),
                college = college,
                hasUnviewed = hasUnviewed,
                stories = storiesList,
                isCurrentUser = isCurrentUser
            )
        }
    }
}
