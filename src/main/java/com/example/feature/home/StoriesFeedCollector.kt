/*
 * Loads the story tray into UI state. Loading sets the stories spinner and clears its error.
 * Success stores the returned story groups and the current user's own group, which goes through
 * the view model's enrichStoryGroupWithUser when a user is loaded. Error keeps the message and
 * leaves earlier stories in place.
 */
package com.example.feature.home

import com.example.data.model.NetworkResult
import com.example.data.model.StoryFeedResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class StoriesFeedCollector(
    private val viewModel: HomeFeedViewModel
) : FlowCollector<NetworkResult<StoryFeedResult>> {
    override suspend fun emit(storiesResult: NetworkResult<StoryFeedResult>) {
        when (storiesResult) {
            is NetworkResult.Loading -> viewModel._uiState.update {
                it.copy(isStoriesLoading = true, storiesErrorMessage = null)
            }
            is NetworkResult.Success -> {
                // The user is read once, before update, so the group is built from the user held
                // when this result arrives.
                val currentUserSnapshot = viewModel._uiState.value.currentUser
                val rawMyStory = storiesResult.data.myStory
                // Only attach the user to the story group when both are present
                val myStorySnapshot = if (rawMyStory != null && currentUserSnapshot != null) {
                    viewModel.enrichStoryGroupWithUser(rawMyStory, currentUserSnapshot)
                } else {
                    // With no user loaded the raw group is stored unchanged, and a null myStory
                    // stays null.
                    rawMyStory
                }
                viewModel._uiState.update {
                    // storyGroups is replaced by the server list rather than merged with the old
                    // one.
                    it.copy(
                        isStoriesLoading = false,
                        storiesErrorMessage = null,
                        myStory = myStorySnapshot,
                        storyGroups = storiesResult.data.stories
                    )
                }
            }
            is NetworkResult.Error -> viewModel._uiState.update {
                // myStory and storyGroups are not touched, so earlier results remain.
                it.copy(
                    isStoriesLoading = false,
                    storiesErrorMessage = storiesResult.userMessage
                )
            }
            is NetworkResult.Idle -> Unit
        }
    }
}
