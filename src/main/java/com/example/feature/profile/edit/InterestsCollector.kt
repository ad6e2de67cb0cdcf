/*
 * On a successful interests fetch, works out which interests count as selected. It then writes the
 * list, the selection and the minimum and maximum counts into the view model's UI state. The
 * user's interest names come in through the constructor, and non-Success results change nothing.
 */
package com.example.feature.profile.edit

import com.example.data.model.InterestsResponseData
import com.example.data.model.NetworkResult

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class InterestsCollector(
    private val viewModel: EditProfileViewModel,
    private val userInterestNames: List<String>,
) : FlowCollector<NetworkResult<InterestsResponseData>> {
    override suspend fun emit(result: NetworkResult<InterestsResponseData>) {
        if (result is NetworkResult.Success) {
            result.data.let { responseData ->
                    val interests = responseData.interests
                    // An interest is selected if the server flags it or its name matches one of
                    // the user's names, ignoring case. For example, names ["chess"] select an
                    // interest named "Chess" even when its selected flag is false.
                    val effectiveSelected = interests
                        .filter { interest ->
                            interest.selected ||
                                userInterestNames.any {
                                    it.equals(interest.name, ignoreCase = true)
                                }
                        }
                        .map { it.id }
                        .toSet()

                    // The selection and its initial copy get the same set, so no edit is pending
                    // right after loading.
                    viewModel._uiState.update { state ->
                        state.copy(
                            availableInterests = interests,
                            selectedInterestIds = effectiveSelected,
                            initialSelectedInterestIds = effectiveSelected,
                            minimumInterests = responseData.minimumRequired,
                            maximumInterests = responseData.maximumAllowed,
                        )
                    }
            }
        }
    }
}
