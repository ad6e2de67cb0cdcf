/*
 * Wraps viewModel.onGenderChanged as a (String) -> Unit callback, passing each gender through
 * unchanged.
 */
package com.example.feature.profile.edit

internal class GenderChangedHandler(private val viewModel: EditProfileViewModel) : (String) -> Unit {
    override fun invoke(gender: String) = viewModel.onGenderChanged(gender)
}
