/*
 * Renders a static full-screen placeholder for the Crush module: a Scaffold whose top bar shows a
 * title and whose body is a vertically centered column of an icon, a heading, an explanatory
 * paragraph and an outlined button. The screen reads no state and calls no view model, so only the
 * caller's modifier changes what it shows. Test tags on the Scaffold and the button let UI tests
 * find both.
 */
package com.example.feature.crush

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Layar placeholder untuk modul Crush.
 */
@Composable
fun CrushPlaceholderScreen(
    modifier: Modifier = Modifier
) {
    // The caller's modifier is extended with the test tag rather than replaced, so size or padding
    // passed in still apply. The same container color is repeated on the Column background so the
    // body matches the area behind the top bar.
    Scaffold(
        modifier = modifier.testTag("crush_placeholder_screen"),
        topBar = {
            Text(
                text = "Crush ✨",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(16.dp),
            )
        },
        containerColor = Color(0xFFFCF9FC)
    ) {
        // systemBarsPadding keeps the column clear of the status and navigation bars, and the 48dp
        // horizontal padding narrows the centered paragraphs so they wrap before the screen edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFFCF9FC))
                .systemBarsPadding()
                .padding(horizontal = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the bottom one both take weight 1f, so they split the leftover
            // height equally and center the content; for example, 400dp of free height gives each
            // spacer 200dp.
            Spacer(modifier = Modifier.weight(1f))

            // A null contentDescription makes accessibility services treat the icon as decoration
            // and read only the texts.
            Icon(
                imageVector = Icons.Outlined.HourglassEmpty,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(80.dp),
            )

            Spacer(modifier = Modifier.height(16.dp))

            // TextAlign.Center in the style centers each wrapped line, while the column's
            // CenterHorizontally places the text block itself.
            Text(
                text = "🏷️ SPRINT 3: Dikadaluwarsa, diencanakan ulang ke Sprint 4",
                style = MaterialTheme.typography.headlineMedium.copy(
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                ),
                color = MaterialTheme.colorScheme.onSurface,
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = "Carousel profil \"Crush ✨\" di halaman utama disembunyikan " +
                    "sementara. Fitur ini akan dibangun ulang di Sprint 4 dengan tampilan " +
                    "pas ukuran yang lebih baik.",
                style = MaterialTheme.typography.bodyLarge.copy(
                    textAlign = TextAlign.Center,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(modifier = Modifier.height(32.dp))

            OutlinedButton(
                onClick = { /* Tidak ada aksi */ },
                shape = CircleShape,
                modifier = Modifier.testTag("btn_schedule_sprint4"),
            ) {
                Text("📅 Catat ke lini masa")
            }

            // Pairs with the top spacer; removing either one pushes the content against the
            // opposite edge.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
