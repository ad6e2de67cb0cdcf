/*
 * Applies a successful profile identity result to the view model's UI state, setting name and
 * username along with their initial copies. Other results are ignored.
 */
package com.example.feature.profile.edit

import com.example.data.model.NetworkResult
import com.example.data.model.ProfileIdentityData

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ProfileIdentityCollector(
    private val viewModel: EditProfileViewModel,
) : FlowCollector<NetworkResult<ProfileIdentityData>> {
    override suspend fun emit(result: NetworkResult<ProfileIdentityData>) {
        if (result is NetworkResult.Success) {
            val identity = result.data
            val name = identity.name.orEmpty()
            // A leading "@" is dropped, so "@sam" is stored as "sam".
            val username = identity.username.orEmpty().removePrefix("@")
            // A blank loaded name or username keeps the value already in state, so an empty
            // identity never clears fields filled earlier.
            viewModel._uiState.update { state ->
                state.copy(
                    identity = identity,
                    name = name.ifBlank { state.name },
                    username = username.ifBlank { state.username },
                    initialName = name.ifBlank { state.initialName },
                    initialUsername = username.ifBlank { state.initialUsername },
                )
            }
        }
    }
}
