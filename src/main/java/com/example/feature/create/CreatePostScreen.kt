/*
 * Composes a new post from the state in CreatePostViewModel: picked photo URIs go to addPhotos,
 * the remove buttons, caption field and audience chips call their setters, and Share Post calls
 * publish. The screen reacts to two state values through effects: isSuccess hands control to
 * onPostCreated, and errorMessage is shown once in a snackbar and then cleared. While isUploading
 * is true the close button, photo remove buttons and share button are disabled.
 */
package com.example.feature.create

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushWhite

/**
 * New post: pick up to 10 photos, write a caption, choose the audience and share. onPostCreated
 * runs once the post is published.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreatePostScreen(
    onPostCreated: () -> Unit,
    onClose: () -> Unit,
    viewModel: CreatePostViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // PickMultipleVisualMedia(10) caps one pick at 10 items; a cancelled pick returns an empty
    // list, which is ignored so the state is not touched.
    val photoPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(10)
    ) { uris ->
        if (uris.isNotEmpty()) viewModel.addPhotos(uris)
    }

    // Keyed on isSuccess, so the effect reruns only when the value changes; onPostCreated is
    // called once when it turns true, not on each recomposition.
    LaunchedEffect(uiState.isSuccess) {
        if (uiState.isSuccess) onPostCreated()
    }
    // showSnackbar suspends until the snackbar is dismissed or times out, and clearError runs only
    // afterwards; a new message arriving meanwhile cancels this run and starts again with it.
    // Clearing to null lets the same text show again if it is set later.
    LaunchedEffect(uiState.errorMessage) {
        uiState.errorMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            viewModel.clearError()
        }
    }

    // Scaffold's padding is applied before the 16 dp content padding, so nothing sits under the
    // top bar.
    Scaffold(
        modifier = Modifier.fillMaxSize().testTag("create_post_screen"),
        topBar = {
            TopAppBar(
                title = { Text("New post", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onClose, enabled = !uiState.isUploading) {
                        Icon(Icons.Default.Close, contentDescription = "Close")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(vertical = 4.dp)
            ) {
                // The first item is always the add tile, ahead of the selected photos.
                item {
                    Surface(
                        modifier = Modifier
                            .size(96.dp)
                            .clickable {
                                // The request limits the picker to images, so no videos reach
                                // addPhotos.
                                photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            }
                            .testTag("add_photos_button"),
                        shape = RoundedCornerShape(16.dp),
                        color = CrushPink.copy(alpha = 0.12f)
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                            Icon(Icons.Default.AddPhotoAlternate, contentDescription = null, tint = CrushPink)
                            // Shows the current count against 10, e.g. 3 picked reads 3/10.
                            Text("${uiState.selectedUris.size}/10", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                // Photos are not keyed, so rows are matched by position; each remove button passes
                // its own uri to removePhoto.
                items(uiState.selectedUris) { uri ->
                    Box(Modifier.size(96.dp).clip(RoundedCornerShape(16.dp))) {
                        // Crop fills the 96 dp square tile, cutting off whatever does not fit the
                        // frame.
                        AsyncImage(
                            model = uri,
                            contentDescription = "Selected photo",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize()
                        )
                        IconButton(
                            onClick = { viewModel.removePhoto(uri) },
                            enabled = !uiState.isUploading,
                            modifier = Modifier.align(Alignment.TopEnd).size(32.dp)
                        ) {
                            Icon(Icons.Default.Cancel, contentDescription = "Remove photo", tint = Color.White)
                        }
                    }
                }
            }

            OutlinedTextField(
                value = uiState.caption,
                onValueChange = { viewModel.setCaption(it) },
                placeholder = { Text("Write a caption...") },
                supportingText = { Text("${uiState.caption.length}/2200") },
                modifier = Modifier.fillMaxWidth().height(160.dp).testTag("post_caption_input")
            )

            // visibility is a plain string; each chip shows selected only when it equals that
            // chip's value, "college" or "public", and a tap sets that value.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Audience:", style = MaterialTheme.typography.labelMedium)
                FilterChip(
                    selected = uiState.visibility == "college",
                    onClick = { viewModel.setVisibility("college") },
                    label = { Text("My College Only") }
                )
                FilterChip(
                    selected = uiState.visibility == "public",
                    onClick = { viewModel.setVisibility("public") },
                    label = { Text("Public") }
                )
            }

            // The weighted spacer takes the free height, pushing the share button to the bottom of
            // the column.
            Spacer(Modifier.weight(1f))
            Button(
                onClick = { viewModel.publish() },
                enabled = !uiState.isUploading,
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("share_post_button"),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CrushPink)
            ) {
                // During the upload the label gives way to a white spinner, and the disabled
                // button blocks another publish.
                if (uiState.isUploading) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = CrushWhite)
                } else {
                    Text("Share Post", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
