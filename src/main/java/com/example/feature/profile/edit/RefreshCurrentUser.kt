/*
 * Collects the current-user flow to completion, applying each emission through
 * CurrentUserCollector.
 */
package com.example.feature.profile.edit

internal suspend fun EditProfileViewModel.refreshCurrentUser() {
  authRepository.getCurrentUser().collect(CurrentUserCollector(this))
}
