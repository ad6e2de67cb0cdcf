package com.example.feature.profile.publicprofile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.PostItem
import com.example.data.model.PublicUserProfile
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushOutlinedButton
import com.example.ui.theme.CrushDark
import com.example.ui.theme.CrushWhite

@Composable
private fun BlockConfirmTitle(targetProfile: PublicUserProfile) {
    Text(
        text = "Block @${targetProfile.username}?",
        color = CrushDark,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun ConfirmBlockButton(
    viewModel: PublicProfileViewModel,
    uiState: State<PublicProfileUiState>,
) {
    // While a block is in flight, the button is disabled and relabelled. A second tap therefore
    // cannot call blockUser again before the first request settles.
    CrushButton(
        text = if (uiState.value.isBlockInFlight) "Blocking..." else "Block",
        onClick = { viewModel.blockUser() },
        modifier = Modifier.testTag("confirm_block_button"),
        enabled = !uiState.value.isBlockInFlight,
    )
}

@Composable
private fun CancelBlockButton(
    viewModel: PublicProfileViewModel,
    uiState: State<PublicProfileUiState>,
) {
    // Cancel is disabled for the same in-flight window, so the dialog cannot be dismissed through
    // this button while the block request runs.
    CrushOutlinedButton(
        text = "Cancel",
        onClick = { viewModel.dismissBlockConfirmDialog() },
        enabled = !uiState.value.isBlockInFlight,
    )
}

private fun onTogglePostSave(
    viewModel: PublicProfileViewModel,
    selectedPost: PostItem,
) {
    viewModel.togglePostSave(selectedPost)
}

private fun onOpenCommentDialog(
    viewModel: PublicProfileViewModel,
    selectedPost: PostItem,
) {
    viewModel.openCommentDialog(selectedPost)
}

private fun onOpenDeletePostDialog(
    viewModel: PublicProfileViewModel,
    selectedPost: PostItem,
) {
    viewModel.openDeletePostDialog(selectedPost)
}

private fun onOpenReportPostDialog(
    viewModel: PublicProfileViewModel,
    selectedPost: PostItem,
) {
    viewModel.openReportPostDialog(selectedPost)
}

// Intentionally ignores the value it receives.
private fun onIgnoreLong(
    @Suppress("UNUSED_PARAMETER") value: Long,
) {
}

private fun onDismissBlockConfirmDialog(
    viewModel: PublicProfileViewModel,
) {
    viewModel.dismissBlockConfirmDialog()
}

private fun onCloseCommentDialog(
    viewModel: PublicProfileViewModel,
) {
    viewModel.closeCommentDialog()
}

private fun onSubmitComment(
    viewModel: PublicProfileViewModel,
    post: PostItem,
    comment: String,
) {
    // Only the post id reaches the view model. Other fields of the PostItem are not used here.
    viewModel.submitComment(post.id, comment)
}

private fun onCloseDeletePostDialog(
    viewModel: PublicProfileViewModel,
) {
    viewModel.closeDeletePostDialog()
}

private fun onDeletePost(
    viewModel: PublicProfileViewModel,
    post: PostItem,
) {
    viewModel.deletePost(post.id)
}

private fun onCloseReportPostDialog(
    viewModel: PublicProfileViewModel,
) {
    viewModel.closeReportPostDialog()
}

private fun onSubmitPostReport(
    viewModel: PublicProfileViewModel,
    post: PostItem,
    reason: String,
    description: String?,
) {
    viewModel.submitPostReport(
        postId = post.id,
        reason = reason,
        description = description,
    )
}

/**
 * Reads and writes pass straight through to value, with no trimming or validation.
 */
private var MutableState<String>.selectedReasonValue: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.descriptionValue: String
    get() = value
    set(value) {
        this.value = value
    }

private fun onReportDialogDismiss(
    viewModel: PublicProfileViewModel,
    uiState: State<PublicProfileUiState>,
) {
    // A dismiss request while a report is in flight is ignored, so this path cannot close the
    // report dialog mid-request.
    if (uiState.value.isReportInFlight) return
    viewModel.closeReportDialog()
}

@Composable
private fun ReportPostDialog(
    reportReasons: List<String>,
    viewModel: PublicProfileViewModel,
    uiState: State<PublicProfileUiState>,
    selectedReason: MutableState<String?>,
    description: MutableState<String>,
) {
    // UI tests locate the dialog by this tag, so renaming it breaks those lookups.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .testTag("public_profile_report_dialog"),
        shape = RoundedCornerShape(24.dp),
        color = CrushWhite,
    ) {
        reportDialogContent(
            reportReasons = reportReasons,
            viewModel = viewModel,
            uiState = uiState,
            selectedReason = selectedReason,
            description = description,
        )
    }
}
