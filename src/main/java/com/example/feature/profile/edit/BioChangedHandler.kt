/*
 * Wraps viewModel.onBioChanged as a (String) -> Unit callback, passing each bio through unchanged.
 */
package com.example.feature.profile.edit

internal class BioChangedHandler(private val viewModel: EditProfileViewModel) : (String) -> Unit {
    override fun invoke(bio: String) = viewModel.onBioChanged(bio)
}
