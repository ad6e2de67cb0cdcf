package com.example.feature.profile.publicprofile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.PostItem
import com.example.feature.home.PostCard
import com.example.ui.theme.CrushWhite

/**
 * Every callback defaults to a no-op, so the caller wires only the actions it needs.
 */
@Composable
fun PublicProfileScreen(
    modifier: Modifier = Modifier,
    viewModel: PublicProfileViewModel = hiltViewModel(),
    onBack: () -> Unit = {},
    onMessageClick: () -> Unit = {},
    onWaveClick: () -> Unit = {},
    onPostClick: (PostItem) -> Unit = {},
    onViewPhoto: (PostItem, String, String?) -> Unit = { _, _, _ -> }
) {
    // Collection pauses while the lifecycle is below STARTED, so updates are not gathered while
    // the screen is in the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

                    // Copying into a local val lets Kotlin smart-cast it to non-null, which the
                    // delegated uiState property does not allow, and the callbacks below keep
                    // acting on this same post even if the state changes later.
                    val selectedPost = uiState.selectedPost
                    if (selectedPost != null) {
                        // Selected post detail view
                        Column(
                            modifier = Modifier.fillMaxSize().padding(start = 12.dp, top = 36.dp, end = 12.dp, bottom = 16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "Post",
                                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                                    color = CrushWhite
                                )
                                // Passing null clears the selection, which closes this detail
                                // view.
                                IconButton(onClick = { viewModel.selectPostForDetail(null) }) {
                                    Icon(imageVector = Icons.Rounded.Close, contentDescription = "Close detail", tint = CrushWhite)
                                }
                            }
                            
                            Spacer(modifier = Modifier.height(8.dp))
                            // weight(1f) gives the scroll area the height left under the header
                            // and spacer, so verticalScroll gets a bounded height and the header
                            // stays in place while the card scrolls.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .verticalScroll(rememberScrollState()),
                                contentAlignment = Alignment.TopCenter
                            ) {
                                // Commenting reselects the same post with openComments set instead
                                // of opening a separate screen, and seeking is a no-op here.
                                PostCard(
                                    post = selectedPost,
                                    currentUser = uiState.currentUser,
                                    onLike = { viewModel.togglePostLike(selectedPost) },
                                    onComment = { viewModel.selectPostForDetail(selectedPost, openComments = true) },
                                    onShare = { viewModel.sharePost(selectedPost.id) },
                                    onSave = { viewModel.savePost(selectedPost.id) },
                                    onReport = { viewModel.reportPost(selectedPost) },
                                    onSeek = { },
                                    onViewPhoto = onViewPhoto,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                        }
                    }
}
