/*
 * Collects the auth repository's current-user flow into a UserCollector.
 */
package com.example.feature.profile.edit

internal class UserLoader(
    private val viewModel: EditProfileViewModel,
) {
    suspend fun load() {
        viewModel.authRepository.getCurrentUser()
            .collect(UserCollector(viewModel))
    }
}
