/*
 * A no-argument callback: each call passes the stored post to the view model's
 * selectPostForDetail.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.PostItem

internal class OpenPostDetail(
    private val viewModel: PublicProfileViewModel,
    private val post: PostItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectPostForDetail(post)
    }
}
