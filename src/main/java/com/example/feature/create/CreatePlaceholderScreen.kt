/*
 * Shows the Create tab as a heading and two tappable cards, one calling onCreatePost and one
 * onCreateStory; it holds no state and only forwards taps.
 */
package com.example.feature.create

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.CrushPink

/**
 * The Create tab: a choice between a new post and a new story.
 */
@Composable
fun CreatePlaceholderScreen(
    onCreatePost: () -> Unit,
    onCreateStory: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first so its settings apply before the screen's own size and
    // padding; spacedBy with CenterVertically keeps 16 dp gaps and centres the group vertically.
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp).testTag("create_placeholder_screen"),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        Text("Create", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Each card takes its icon, title, subtitle and callback in that order; the post
        // subtitle's 10 photos matches the picker limit in CreatePostScreen.
        CreateChoiceCard(Icons.Default.AddPhotoAlternate, "New post", "Share up to 10 photos with a caption", onCreatePost)
        CreateChoiceCard(Icons.Default.AutoAwesome, "New story", "A photo, video or text story", onCreateStory)
    }
}

/**
 * One card: the whole rounded surface is clickable and runs onClick, with a pink icon beside the
 * title and a muted subtitle.
 */
@Composable
private fun CreateChoiceCard(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description, since the title text next to it names the
            // action.
            Icon(icon, contentDescription = null, tint = CrushPink, modifier = Modifier.size(32.dp))
            Spacer(Modifier.width(16.dp))
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
