/*
 * Finds the target user's story group in a fetched story feed and stores it in the UI state if it
 * has stories. Failures, absent users and empty groups leave the previous value untouched.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.NetworkResult
import com.example.data.model.StoryFeedResult
import com.example.data.model.StoryUserGroup
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CheckUserStoriesCollector(
    private val viewModel: PublicProfileViewModel,
    private val targetUserId: Long
) : FlowCollector<NetworkResult<StoryFeedResult>> {
    override suspend fun emit(result: NetworkResult<StoryFeedResult>) {
        if (result is NetworkResult.Success) {
            val storiesResult = result.data
            val allGroups = mutableListOf<StoryUserGroup>()
            // The viewer's own story is added first, and find returns the first match, so on a
            // duplicate user id it wins over the feed entry.
            storiesResult.myStory?.let { allGroups.add(it) }
            allGroups.addAll(storiesResult.stories)
            
            val targetGroup = allGroups.find { it.userId == targetUserId }
            if (targetGroup != null && targetGroup.stories.isNotEmpty()) {
                viewModel._uiState.update { state ->
                    state.copy(
                        userStoryGroup = targetGroup
                    )
                }
            }
        }
    }
}
