/*
 * Wraps viewModel.onUsernameChanged as a (String) -> Unit callback, passing each username through
 * unchanged.
 */
package com.example.feature.profile.edit

internal class UsernameChangedHandler(private val viewModel: EditProfileViewModel) : (String) -> Unit {
    override fun invoke(username: String) = viewModel.onUsernameChanged(username)
}
