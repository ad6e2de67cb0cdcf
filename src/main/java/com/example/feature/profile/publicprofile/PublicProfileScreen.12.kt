package com.example.feature.profile.publicprofile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.PublicUserProfile
import com.example.ui.theme.crushWhite

/**
 * Dismissing and cancelling both call closeReportDialog, so they end the dialog the same way.
 */
internal fun publicProfileScreenLambda223Lambda222Lambda221Lambda207Lambda206Lambda205(viewModel: PublicProfileViewModel) {
    viewModel.closeReportDialog()
}

internal fun publicProfileScreenLambda223Lambda222Lambda221Lambda213Lambda209Lambda208(
    key: String,
    selectedReason: MutableState<String>
) {
    publicProfileScreenLambda199(selectedReason, key)
}

// Selecting a reason is ignored while a report is being sent.
internal fun publicProfileScreenLambda223Lambda222Lambda221Lambda213Lambda212Lambda211Lambda210(
    key: String,
    uiState: State<PublicProfileUiState>,
    selectedReason: MutableState<String>
) {
    if (!publicProfileScreenLambda14(uiState).isReportInFlight) {
        publicProfileScreenLambda199(selectedReason, key)
    }
}

internal fun publicProfileScreenLambda223Lambda222Lambda221Lambda215Lambda214(
    description: MutableState<String>,
    it: String
) {
    // Each edit is passed on untrimmed. Trimming waits until submit.
    publicProfileScreenLambda202(description, it)
}

internal fun publicProfileScreenLambda223Lambda222Lambda221Lambda220Lambda217Lambda216(viewModel: PublicProfileViewModel) {
    viewModel.closeReportDialog()
}

internal fun publicProfileScreenLambda223Lambda222Lambda221Lambda220Lambda219Lambda218(
    viewModel: PublicProfileViewModel,
    selectedReason: MutableState<String>,
    description: MutableState<String>
) {
    // The description is trimmed only at submit, so leading and trailing spaces are never sent,
    // and a whitespace-only description is submitted empty.
    viewModel.submitReport(
        publicProfileScreenLambda198(selectedReason),
        publicProfileScreenLambda201(description).trim()
    )
}

internal fun publicProfileScreenLambda225Lambda224(viewModel: PublicProfileViewModel) {
    viewModel.dismissCrushConfirmDialog()
}

@Composable
internal fun publicProfileScreenLambda234(
    profile: PublicUserProfile,
    viewModel: PublicProfileViewModel
) {
    // This is a full-width card with 24dp rounded corners and a crushWhite background around the
    // profile content.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = crushWhite
    ) {
        publicProfileScreenLambda234Lambda233(
            profile,
            viewModel,
        )
    }
}
