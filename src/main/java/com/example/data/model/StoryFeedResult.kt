/*
 * Splits a story feed response into the current user's group and everyone else's groups. The
 * user's own group can come from a dedicated object under one of four keys. It can also come from
 * array entries that are flagged as current or whose userId matches currentUserId. All such
 * sources are merged into one group marked isCurrentUser. Other groups keep their array order, and
 * an own group with no stories is returned as null.
 */
package com.example.data.model

import org.json.JSONObject

data class StoryFeedResult(
    val myStory: StoryUserGroup?,
    val stories: List<StoryUserGroup>
) {
    companion object {
        fun fromJson(json: JSONObject?, currentUserId: Long? = null): StoryFeedResult {
            if (json == null) return StoryFeedResult(null, emptyList())
            val data = json.optJSONObject("data") ?: json
            
            val myStoryJson = data.optJSONObject("your_story") 
                ?: data.optJSONObject("my_story") 
                ?: data.optJSONObject("current_user_story")
                ?: data.optJSONObject("user_story")
                
            // This is a var because matching array entries below may replace or extend it.
            var myStoryGroup = myStoryJson?.let {
                StoryUserGroup.fromJson(it, currentUserId)?.copy(isCurrentUser = true)
            }
            
            val allStories = mutableListOf<StoryUserGroup>()
            val arrayStories = data.optJSONArray("groups")
                ?: data.optJSONArray("stories")
                ?: data.optJSONArray("feed")
                ?: data.optJSONArray("items")
                
            if (arrayStories != null) {
                for (i in 0 until arrayStories.length()) {
                    // Entries that are not JSON objects are skipped.
                    val groupJson = arrayStories.optJSONObject(i) ?: continue
                    StoryUserGroup.fromJson(groupJson, currentUserId)?.let { group ->
                        val isMine = group.isCurrentUser || (currentUserId != null && currentUserId > 0 && group.userId == currentUserId)
                        if (isMine) {
                            // If an own group already holds stories, the new stories are appended
                            // and deduplicated by id, keeping the first copy. If it is empty, the
                            // array group replaces it.
                            myStoryGroup = myStoryGroup?.let { existing ->
                                if (existing.stories.isEmpty()) group.copy(isCurrentUser = true)
                                else existing.copy(
                                    stories = (existing.stories + group.stories).distinctBy { it.id },
                                    isCurrentUser = true
                                )
                            } ?: group.copy(isCurrentUser = true)
                        } else {
                            allStories.add(group)
                        }
                    }
                }
            }
            
            // Clean my story if empty
            val finalMyStory = if (myStoryGroup?.stories?.isNotEmpty() == true) myStoryGroup else null
            
            return StoryFeedResult(finalMyStory, allStories)
        }
    }
}
