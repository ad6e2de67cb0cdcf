/*
 * On a successful current-user result, stores the user, attaches it to myStory when one exists,
 * and then starts loading the stories feed for that user id. Other results change nothing.
 */
package com.example.feature.home

import com.example.data.model.NetworkResult
import com.example.data.model.User
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LoadCurrentUserCollector(
    private val viewModel: HomeFeedViewModel,
) : FlowCollector<NetworkResult<User>> {
    override suspend fun emit(result: NetworkResult<User>) {
        when (result) {
            is NetworkResult.Success -> {
                val user = result.data
                viewModel._uiState.update {
                    it.copy(
                        currentUser = user,
                        myStory = it.myStory?.let { story -> viewModel.enrichStoryGroupWithUser(story, user) } ?: it.myStory,
                    )
                }
                // This runs after the state update, so currentUser is already set when the stories
                // load begins.
                viewModel.loadStoriesFeed(user.id)
            }
            else -> Unit
        }
    }
}
