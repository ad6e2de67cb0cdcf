/*
 * Builds a story author from loosely shaped JSON, trying several alternative keys for each field.
 * fromJson returns null for a missing object or an id of zero, and passes the chosen photo through
 * MediaUrlResolver.
 */
package com.example.data.model

import com.example.core.api.MediaUrlResolver
import org.json.JSONObject

data class StoryAuthor(
    val id: Long,
    val name: String,
    val username: String,
    val profilePhoto: String?,
    val college: String?
) {
    companion object {
        fun fromJson(json: JSONObject?): StoryAuthor? {
            if (json == null) return null
            // Nested defaults: id wins, then user_id, then author_id; {"user_id":7} gives 7, and
            // none present gives 0.
            val id = json.optLong("id", json.optLong("user_id", json.optLong("author_id", 0L)))
            // An author without any id is dropped, so callers must handle null.
            if (id == 0L) return null
            
            // Each blank key falls through to the next; if all are blank a fixed placeholder is
            // used, so name is never blank.
            val name = json.optString("name").ifBlank { 
                json.optString("author_name").ifBlank { 
                    json.optString("user_name").ifBlank { 
                        json.optString("full_name").ifBlank { 
                            json.optString("display_name").ifBlank { 
                                json.optString("username").ifBlank { "CRUSH Member" }
                            } 
                        } 
                    } 
                } 
            }
            // Unlike name, username has no placeholder and may end up empty.
            val username = json.optString("username").ifBlank { 
                json.optString("author_username").ifBlank { 
                    json.optString("user_username").ifBlank { 
                        json.optString("handle")
                    } 
                } 
            }
            
            val rawPhoto = json.optString("profile_photo").ifBlank { 
                json.optString("avatar").ifBlank { 
                    json.optString("avatar_url").ifBlank { 
                        json.optString("author_avatar").ifBlank { 
                            json.optString("author_photo").ifBlank { 
                                json.optString("photo").ifBlank { json.optString("image") } 
                            } 
                        } 
                    } 
                } 
            }
            // The literal text null counts as blank, leaving no photo.
            val profilePhoto = rawPhoto.takeIf { it.isNotBlank() && it != "null" }
            
            val college = json.optString("college").takeIf { it.isNotBlank() && it != "null" }
                ?: json.optJSONObject("college")?.optString("name")?.takeIf { it.isNotBlank() && it != "null" }
                ?: json.optJSONObject("college")?.optString("short_name")?.takeIf { it.isNotBlank() && it != "null" }
                
            // Callers get the photo as MediaUrlResolver returns it, not the raw value.
            return StoryAuthor(
                id = id,
                name = name,
                username = username,
                profilePhoto = MediaUrlResolver.resolve(profilePhoto),
                college = college
            )
        }
    }
}
