/*
 * Wraps viewModel.toggleInterest as a (Long) -> Unit callback, passing each interest id through
 * unchanged.
 */
package com.example.feature.profile.edit

internal class ToggleInterestHandler(private val viewModel: EditProfileViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) = viewModel.toggleInterest(id)
}
