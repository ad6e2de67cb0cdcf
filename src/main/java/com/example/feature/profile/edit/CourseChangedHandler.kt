/*
 * Wraps viewModel.onCourseChanged as a (String) -> Unit callback, passing each course through
 * unchanged.
 */
package com.example.feature.profile.edit

internal class CourseChangedHandler(private val viewModel: EditProfileViewModel) : (String) -> Unit {
    override fun invoke(course: String) = viewModel.onCourseChanged(course)
}
