/*
 * Renders the onboarding photo step from the view model's state and sends every user action back
 * to it. The system photo picker, limited to images, passes its result to onPhotoSelected. The
 * upload button passes onSuccess to uploadPhoto, so the view model decides when the step is
 * finished. All controls read the same isUploading flag: while it is true, the preview and the
 * pick button are disabled, the progress bar is shown and the upload button shows its loading
 * state. An error stays on screen until a new pick or a new upload attempt clears it in the view
 * model.
 */
package com.example.feature.profile.photo

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushError
import com.example.ui.theme.CrushDark
import com.example.ui.theme.CrushLavender
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushTextSecondaryLight

/**
 * Onboarding step: pick a profile photo from the gallery, preview it and upload it. A finished
 * upload calls [onSuccess]; the logout icon calls [onNavigateBack].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfilePhotoScreen(
    viewModel: ProfilePhotoViewModel = viewModel(),
    onSuccess: () -> Unit,
    onNavigateBack: () -> Unit = {}
) {
    // collectAsState recomposes the screen whenever a new state is emitted, and every branch below
    // reads this one snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // The picker returns null when the user backs out without choosing; the view model ignores
    // null, so the current preview stays. The launcher must be registered during composition,
    // before launch is ever called.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        viewModel.onPhotoSelected(uri)
    }
    // A single lambda is shared by the preview tap and the text button, so both open the same
    // image-only picker.
    val openPicker = {
        pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Campus Profile Setup", fontWeight = FontWeight.Bold, color = CrushDark) },
                actions = {
                    IconButton(onClick = onNavigateBack, modifier = Modifier.testTag("profile_photo_logout_button")) {
                        // With the default onNavigateBack this button does nothing; the caller
                        // decides what leaving the step means.
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Logout")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp, vertical = 12.dp)
                .testTag("profile_photo_screen"),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("Add your profile photo", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = CrushDark)
            Text(
                "A clear photo of you helps classmates recognise you.",
                style = MaterialTheme.typography.bodyMedium,
                color = CrushTextSecondaryLight,
                textAlign = TextAlign.Center
            )

            // Circular preview of the picked image; tapping it opens the picker.
            Box(
                modifier = Modifier
                    .size(180.dp)
                    .clip(CircleShape)
                    .background(CrushLavender)
                    .clickable(enabled = !uiState.isUploading) { openPicker() }
                    .testTag("profile_photo_preview"),
                contentAlignment = Alignment.Center
            ) {
                // selectedUri is never reset to null by a cancelled pick, so the placeholder icon
                // appears only before the first successful pick.
                if (uiState.selectedUri != null) {
                    // Crop fills the whole 180 dp circle, trimming the edges of non-square photos
                    // instead of leaving empty bands.
                    AsyncImage(
                        model = uiState.selectedUri,
                        contentDescription = "Selected profile photo",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    // A null contentDescription marks the icon as decorative; the text button
                    // below carries the spoken label.
                    Icon(Icons.Default.AddAPhoto, contentDescription = null, tint = CrushPink, modifier = Modifier.size(48.dp))
                }
            }

            TextButton(
                onClick = openPicker,
                enabled = !uiState.isUploading,
                modifier = Modifier.testTag("pick_profile_photo_button")
            ) {
                // The label changes after the first pick so a second tap reads as replacing the
                // photo.
                Text(if (uiState.selectedUri == null) "Choose a photo" else "Choose another photo", color = CrushPink)
            }

            // Holds either the read failure or the server's message; the preview is kept, so the
            // user can tap upload again straight away.
            uiState.errorMessage?.let { CrushError(message = it) }

            // The bar appears only while uploading. Progress is passed as a lambda, so each new
            // fraction from 0 to 1 is read when the bar draws.
            if (uiState.isUploading) {
                LinearProgressIndicator(
                    progress = { uiState.progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("profile_photo_upload_progress"),
                    color = CrushPink
                )
            }

            // The button is enabled only when a photo is picked and no upload is running.
            // uploadPhoto checks both conditions again, so a repeated tap cannot start a second
            // upload.
            CrushButton(
                text = "Upload & Continue",
                onClick = { viewModel.uploadPhoto(onSuccess) },
                enabled = uiState.selectedUri != null && !uiState.isUploading,
                loading = uiState.isUploading,
                testTag = "upload_profile_photo_button"
            )
        }
    }
}
