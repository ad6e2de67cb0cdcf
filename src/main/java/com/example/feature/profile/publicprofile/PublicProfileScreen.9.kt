package com.example.feature.profile.publicprofile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.data.model.PostItem
import com.example.data.model.PublicUserProfile
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight

/**
 * The LazyItemScope receiver means this can only be emitted as a lazy list item.
 */
@Composable
private fun LazyItemScope.NoPostsItem(profile: PublicUserProfile) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // 16dp padding inside the 64dp circle leaves a 32dp glyph.
        Surface(modifier = Modifier.size(64.dp), shape = CircleShape, color = crushPink.copy(alpha = 0.08f)) {
            Icon(Icons.Default.Photo, null, modifier = Modifier.padding(16.dp), tint = crushPink)
        }
        Spacer(modifier = Modifier.height(12.dp))
        Text("No Posts Yet", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), color = crushDark)
        Spacer(modifier = Modifier.height(4.dp))
        Text("When @${profile.username} shares posts, they'll appear here.", style = MaterialTheme.typography.bodySmall, color = crushTextSecondaryLight, textAlign = TextAlign.Center)
    }
}

@Composable
private fun LazyItemScope.NoPhotosItem(profile: PublicUserProfile) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 56.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // 18dp padding inside the 72dp circle leaves a 36dp glyph.
        Surface(modifier = Modifier.size(72.dp), shape = CircleShape, color = Color(0xFFF6EEF8)) {
            Icon(Icons.Default.Image, null, modifier = Modifier.padding(18.dp), tint = Color(0xFF9CA3AF))
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text("No Photos Yet", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), color = crushDark)
        Spacer(modifier = Modifier.height(6.dp))
        Text("${profile.name} hasn't uploaded any gallery photos.", style = MaterialTheme.typography.bodyMedium, color = crushTextSecondaryLight, textAlign = TextAlign.Center)
    }
}

// Dimmed full-screen layer that shows the selected post.
@Composable
private fun PublicProfileScreenOverlay(
    viewModel: PublicProfileViewModel,
    selectedPost: PostItem,
    onViewPhoto: (PostItem, Int, String) -> Unit,
    uiStateDelegate: State<Any?>
) {
    // The dim is drawn by the background modifier at 75% black; the Surface's transparent color
    // stops it painting an opaque fill over that layer.
    Surface(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.75f)),
        color = Color.Transparent
    ) {
        publicProfileScreenContent(
            viewModel = viewModel,
            selectedPost = selectedPost,
            onViewPhoto = onViewPhoto,
            uiStateDelegate = uiStateDelegate
        )
    }
}

/**
 * Keying by the first post's id keeps a row's key stable when rows shift, falling back to the
 * index for an empty row or a null id; a row starting with post 42 gets "post_row_42", an empty
 * row 3 gets "post_row_3". The prefix keeps these keys apart from photo row keys in the same list.
 */
private fun postRowKey(index: Int, row: List<PostItem>): Any = row.firstOrNull()?.id?.let { "post_row_$it" } ?: "post_row_$index"
/**
 * Same scheme keyed by the row's first string, so two rows starting with the same string would
 * share a key.
 */
private fun photoRowKey(index: Int, row: List<String>): Any = row.firstOrNull()?.let { "photo_row_$it" } ?: "photo_row_$index"
private fun clearSelectedPost(viewModel: PublicProfileViewModel) {
    viewModel.selectPostForDetail(null)
}
