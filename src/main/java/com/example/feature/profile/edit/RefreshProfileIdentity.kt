/*
 * Collects the profile identity flow to completion, applying each emission through
 * ProfileIdentityRefreshCollector.
 */
package com.example.feature.profile.edit

internal suspend fun EditProfileViewModel.refreshProfileIdentity() {
  profileRepository.getProfileIdentity().collect(ProfileIdentityRefreshCollector(this))
}
