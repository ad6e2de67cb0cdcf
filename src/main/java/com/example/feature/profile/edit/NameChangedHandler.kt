/*
 * Wraps viewModel.onNameChanged as a (String) -> Unit callback, passing each name through
 * unchanged.
 */
package com.example.feature.profile.edit

internal class NameChangedHandler(private val viewModel: EditProfileViewModel) : (String) -> Unit {
    override fun invoke(name: String) = viewModel.onNameChanged(name)
}
