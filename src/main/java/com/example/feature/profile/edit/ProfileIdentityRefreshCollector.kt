/*
 * Replaces the profile identity in the UI state with each successful result; loading, error and
 * other results leave the state unchanged.
 */
package com.example.feature.profile.edit

import com.example.data.model.NetworkResult
import com.example.data.model.ProfileIdentityData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

public class ProfileIdentityRefreshCollector(private val viewModel: EditProfileViewModel) : FlowCollector<NetworkResult<ProfileIdentityData>> {
    override suspend fun emit(result: NetworkResult<ProfileIdentityData>) {
      // Other UI state fields are carried over by copy.
      if (result is NetworkResult.Success) viewModel._uiState.update {
        it.copy(identity = result.data)
      }
    }
}
