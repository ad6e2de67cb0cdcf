/*
 * Collects the profile repository's identity flow into a ProfileIdentityCollector.
 */
package com.example.feature.profile.edit

internal class ProfileIdentityLoader(
    private val viewModel: EditProfileViewModel,
) {
    suspend fun load() {
        viewModel.profileRepository.getProfileIdentity()
            .collect(ProfileIdentityCollector(viewModel))
    }
}
