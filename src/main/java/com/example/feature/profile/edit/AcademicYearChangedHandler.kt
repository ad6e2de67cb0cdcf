/*
 * Wraps viewModel.onAcademicYearChanged as an (Int) -> Unit callback, passing each year through
 * unchanged.
 */
package com.example.feature.profile.edit

internal class AcademicYearChangedHandler(private val viewModel: EditProfileViewModel) : (Int) -> Unit {
    override fun invoke(year: Int) = viewModel.onAcademicYearChanged(year)
}
