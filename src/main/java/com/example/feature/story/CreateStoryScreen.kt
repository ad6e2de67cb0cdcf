/*
 * Builds a story composer in Compose: the user picks a photo or a video through system pickers, or
 * types text over one of a fixed set of gradient backgrounds, then picks an audience and shares.
 * Every value on screen comes from a single state object collected from CreateStoryViewModel.
 * Picker results, tab taps, typing and chip taps only call view model setters, and the screen
 * redraws when the new state arrives. Background ids link the palette row, the text canvas and the
 * state through storyBackgroundOptions and getStoryBackgroundBrush. Keyed effects turn the success
 * and error fields of the state into the onDone callback and a snackbar.
 */
package com.example.feature.story

import android.widget.FrameLayout
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.*
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushTextPrimaryLight
import com.example.ui.theme.CrushTextSecondaryLight
import com.example.ui.theme.CrushViolet
import com.example.ui.theme.CrushWhite

/**
 * One background for text stories; id is the value sent as background_style.
 */
data class StoryBackgroundOption(
    val id: String,
    val name: String,
    val brush: Brush
)

/**
 * The brush for a background id; an unknown id gets the first option.
 */
fun getStoryBackgroundBrush(id: String): Brush =
    (storyBackgroundOptions.firstOrNull { it.id == id } ?: storyBackgroundOptions.first()).brush

/**
 * Order matters: the first entry is the fallback in getStoryBackgroundBrush, and the palette row
 * shows swatches in this order. Ids must stay unique, because lookups and the selected check both
 * match on the first equal id. The solid_black entry gives both gradient stops the same colour, so
 * it fills as a flat colour.
 */
val storyBackgroundOptions: List<StoryBackgroundOption> = listOf(
    StoryBackgroundOption(
        id = "gradient_purple",
        name = "Purple",
        brush = Brush.linearGradient(
            colors = listOf(Color(0xFF8E2DE2), Color(0xFF4A00E0))
        )
    ),
    StoryBackgroundOption(
        id = "gradient_sunset",
        name = "Sunset",
        brush = Brush.linearGradient(
            colors = listOf(Color(0xFFFF512F), Color(0xFFDD2476))
        )
    ),
    StoryBackgroundOption(
        id = "gradient_ocean",
        name = "Ocean",
        brush = Brush.linearGradient(
            colors = listOf(Color(0xFF2193B0), Color(0xFF6DD5ED))
        )
    ),
    StoryBackgroundOption(
        id = "gradient_fire",
        name = "Fire",
        brush = Brush.linearGradient(
            colors = listOf(Color(0xFFF12711), Color(0xFFF5AF19))
        )
    ),
    StoryBackgroundOption(
        id = "gradient_emerald",
        name = "Emerald",
        brush = Brush.linearGradient(
            colors = listOf(Color(0xFF11998E), Color(0xFF38EF7D))
        )
    ),
    StoryBackgroundOption(
        id = "solid_black",
        name = "Night",
        brush = Brush.linearGradient(
            colors = listOf(Color(0xFF141414), Color(0xFF141414))
        )
    ),
    StoryBackgroundOption(
        id = "solid_pink",
        name = "Pink",
        brush = Brush.linearGradient(
            colors = listOf(Color(0xFFE0245E), Color(0xFFFD729C))
        )
    )
)

/**
 * Story composer with photo, video and text tabs. The view model's state drives everything on
 * screen; taps only forward to view model calls. onDone runs once uiState reports success,
 * and onClose runs only while no upload is in progress.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateStoryScreen(
    onClose: () -> Unit,
    onDone: () -> Unit,
    viewModel: CreateStoryViewModel = viewModel(),
    modifier: Modifier = Modifier
) {
    // collectAsState is called with no initial value, so uiState is a StateFlow and the screen
    // recomposes on each new state. The delegated local can't be smart-cast, which is why the
    // media branches below copy fields into locals before null checks.
    val uiState by viewModel.uiState.collectAsState()
    // Remembered so the snackbar queue and any snackbar on screen survive recomposition; a new
    // host on each recomposition would drop a visible message.
    val snackbarHostState = remember { SnackbarHostState() }

    // Launchers for selecting media
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // The picker passes null when the user backs out, so cancelling keeps whatever URI was
            // already in the state.
            viewModel.setMediaUri(uri)
        }
    }

    // Videos use GetContent with a MIME filter instead of the visual media picker. Both launchers
    // feed the same setMediaUri, so the photo and video tabs share one selectedMediaUri.
    val videoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            viewModel.setMediaUri(uri)
        }
    }

    // Responses handler
    LaunchedEffect(uiState.isSuccess) {
        // The effect also runs on first composition, when isSuccess may be false, so the check
        // stops onDone from firing at start. It fires once for each change of the key to true
        // while this composition is alive.
        if (uiState.isSuccess) {
            onDone()
        }
    }

    // Keyed on the message text. A new message cancels the running effect, and a cancelled
    // showSnackbar removes its snackbar, so only the newest error stays shown. Two equal messages
    // in a row only show twice if the value changes in between, because the key compares by
    // equality.
    LaunchedEffect(uiState.errorMessage) {
        uiState.errorMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            // Runs only after showSnackbar returns, that is after the snackbar is dismissed or
            // times out. A cancelled effect never reaches this line for the old message.
            viewModel.clearError()
        }
    }

    // The close button is disabled while isUploading is true, so onClose can't run in the middle
    // of an upload. The share button follows the same flag.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .testTag("create_story_screen"),
        containerColor = CrushWhite,
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onClose, enabled = !uiState.isUploading) {
                        // Tinted with the theme text colour because the app bar uses the same
                        // white container as the page.
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            tint = CrushTextPrimaryLight
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = CrushWhite)
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // Tab Layout for switching mediums
            val selectedIndex = when (uiState.selectedType) {
                // These indexes must match the order of the three Tab calls below. The when has no
                // else branch, so a new StoryCreationType value makes this fail to compile until
                // it is mapped.
                StoryCreationType.PHOTO -> 0
                StoryCreationType.VIDEO -> 1
                StoryCreationType.TEXT -> 2
            }

            // The size check keeps tabPositions[selectedIndex] in range if the tab list and the
            // index mapping ever disagree; in that case no indicator is drawn instead of throwing.
            TabRow(
                selectedTabIndex = selectedIndex,
                containerColor = CrushWhite,
                contentColor = CrushPink,
                indicator = { tabPositions ->
                    if (selectedIndex < tabPositions.size) {
                        TabRowDefaults.SecondaryIndicator(
                            modifier = Modifier.tabIndicatorOffset(tabPositions[selectedIndex]),
                            color = CrushPink
                        )
                    }
                }
            ) {
                // Tapping a tab only asks the view model to switch. The tab looks selected once
                // uiState.selectedType changes and this block recomposes.
                Tab(
                    selected = selectedIndex == 0,
                    onClick = { viewModel.selectType(StoryCreationType.PHOTO) },
                    text = { Text("Photo", fontWeight = FontWeight.SemiBold) }
                )
                Tab(
                    selected = selectedIndex == 1,
                    onClick = { viewModel.selectType(StoryCreationType.VIDEO) },
                    text = { Text("Video", fontWeight = FontWeight.SemiBold) }
                )
                Tab(
                    selected = selectedIndex == 2,
                    onClick = { viewModel.selectType(StoryCreationType.TEXT) },
                    text = { Text("Text", fontWeight = FontWeight.SemiBold) }
                )
            }

            // Canvas Editor Box
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(16.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(0xFF1B181E)),
                contentAlignment = Alignment.Center
            ) {
                // The canvas box around this when takes weight(1f), so it fills whatever height
                // the tabs, palette and bottom bar leave. Its dark fill shows behind the empty
                // states.
                when (uiState.selectedType) {
                    StoryCreationType.PHOTO -> {
                        // Copied to a local so the null check smart-casts it to a non-null model
                        // for AsyncImage.
                        val mediaUri = uiState.selectedMediaUri
                        if (mediaUri != null) {
                            // Coil loads the URI. Crop scales the image to cover the whole canvas
                            // and trims what overflows, so a tall photo on a wide canvas loses its
                            // top and bottom. Tapping the preview opens the picker again to
                            // replace it.
                            AsyncImage(
                                model = mediaUri,
                                contentDescription = "Story Photo Preview",
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clickable {
                                        // ImageOnly limits the system picker to images, so the
                                        // photo tab never receives a video from this launcher.
                                        photoPickerLauncher.launch(
                                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                        )
                                    },
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            // Empty state shown while no URI is set. The whole column is the tap
                            // target, and the padding is applied after clickable so the padded
                            // area also reacts.
                            Column(
                                modifier = Modifier
                                    .clickable {
                                        photoPickerLauncher.launch(
                                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                        )
                                    }
                                    .padding(24.dp)
                                    .testTag("choose_photo_button"),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // Translucent pink circle holding the icon; the 18dp padding
                                // centres a 36dp icon in the 72dp circle.
                                Surface(
                                    modifier = Modifier.size(72.dp),
                                    shape = CircleShape,
                                    color = CrushPink.copy(alpha = 0.2f)
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.AddPhotoAlternate,
                                        contentDescription = null,
                                        tint = CrushPink,
                                        modifier = Modifier.padding(18.dp)
                                    )
                                }
                                Spacer(Modifier.height(14.dp))
                                // Shown in white to stand out against the dark canvas.
                                Text(
                                    text = "Tap to choose a photo",
                                    color = CrushWhite,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Spacer(Modifier.height(4.dp))
                                // The listed formats are display text only; the launcher here
                                // filters by the ImageOnly request, not by file type.
                                Text(
                                    text = "JPG, PNG, WebP supported",
                                    color = Color(0xFFA096A5),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }

                    // The same selectedMediaUri the photo tab uses is read here, so whatever URI
                    // the state holds is handed to VideoView in this tab.
                    StoryCreationType.VIDEO -> {
                        // Local copy for the same smart-cast reason as in the photo branch.
                        val mediaUri = uiState.selectedMediaUri
                        if (mediaUri != null) {
                            // Tapping the playing preview reopens the video chooser, just as the
                            // empty state does. A newly picked video gets a new view,
                            // as the factory reads the URI only once.
                            key(mediaUri) {
                                // The factory builds the VideoView once for each key. There is no
                                // update block, so later state changes do not reach the view; only
                                // a new URI, through key, or leaving the tab replaces it.
                                AndroidView(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clickable {
                                            videoPickerLauncher.launch("video/*")
                                        },
                                    factory = { ctx ->
                                        VideoView(ctx).apply {
                                            // MATCH_PARENT on both axes makes the VideoView fill
                                            // the AndroidView, which fills the canvas.
                                            layoutParams = FrameLayout.LayoutParams(
                                                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                                android.view.ViewGroup.LayoutParams.MATCH_PARENT
                                            )
                                            // Inside key(mediaUri) this reads the same URI as
                                            // mediaUri. VideoView starts preparing it in the
                                            // background, and playback starts in the listener
                                            // below.
                                            setVideoURI(uiState.selectedMediaUri)
                                            // Playback waits for the prepared callback, because
                                            // starting before the player is ready does not play.
                                            // Inside apply, start() is VideoView.start on this
                                            // view, while isLooping is set on the MediaPlayer
                                            // passed in.
                                            setOnPreparedListener { mp ->
                                                try {
                                                    mp.isLooping = true
                                                    start()
                                                } catch (e: Exception) {
                                                    // Ignore playback failures
                                                }
                                            }
                                            // Returning true marks the error as handled, so
                                            // VideoView shows no error dialog and does not go on
                                            // to its completion handling; the canvas just stays
                                            // blank.
                                            setOnErrorListener { _, _, _ -> true }
                                        }
                                    },
                                    onRelease = { videoView ->
                                        try {
                                            // onRelease runs when the view leaves composition: on
                                            // a tab switch, when the screen closes, or when key
                                            // sees a new URI. Listeners are cleared first so no
                                            // callback reaches a view that is being torn down.
                                            videoView.setOnPreparedListener(null)
                                            videoView.setOnCompletionListener(null)
                                            videoView.setOnErrorListener(null)
                                            // A playing view is stopped with stopPlayback.
                                            // Otherwise suspend is called, which also frees the
                                            // player. Any exception from either is swallowed so
                                            // teardown does not crash.
                                            if (videoView.isPlaying) {
                                                videoView.stopPlayback()
                                            } else {
                                                videoView.suspend()
                                            }
                                        } catch (e: Exception) {
                                        }
                                    }
                                )
                            }
                        } else {
                            Column(
                                modifier = Modifier
                                    .clickable {
                                        videoPickerLauncher.launch("video/*")
                                    }
                                    .padding(24.dp)
                                    .testTag("choose_video_button"),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // Same layout as the photo empty state, using the violet accent
                                // instead of pink.
                                Surface(
                                    modifier = Modifier.size(72.dp),
                                    shape = CircleShape,
                                    color = CrushViolet.copy(alpha = 0.2f)
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.VideoFile,
                                        contentDescription = null,
                                        tint = CrushViolet,
                                        modifier = Modifier.padding(18.dp)
                                    )
                                }
                                Spacer(Modifier.height(14.dp))
                                // White title on the dark canvas, as in the photo tab.
                                Text(
                                    text = "Tap to choose a video",
                                    color = CrushWhite,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    text = "MP4, MOV, WebM supported",
                                    color = Color(0xFFA096A5),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }

                    StoryCreationType.TEXT -> {
                        // An id that matches no option falls back to the first option's brush, so
                        // the canvas always has a background even when the stored style is
                        // unknown.
                        val bgBrush = getStoryBackgroundBrush(uiState.backgroundStyle)
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(bgBrush)
                                .padding(24.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // Fully controlled: each keystroke goes to setTextContent and the
                            // field shows only what comes back in textContent. If the view model
                            // rejects or trims an edit, the field shows the stored text.
                            // Transparent container and indicator colours let the gradient show
                            // through.
                            OutlinedTextField(
                                value = uiState.textContent,
                                onValueChange = { viewModel.setTextContent(it) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("story_text_input"),
                                textStyle = TextStyle(
                                    color = CrushWhite,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 34.sp
                                ),
                                colors = TextFieldDefaults.colors(
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    focusedIndicatorColor = Color.Transparent,
                                    unfocusedIndicatorColor = Color.Transparent
                                ),
                                placeholder = {
                                    Text(
                                        text = "Share your moment...",
                                        color = CrushWhite.copy(alpha = 0.6f),
                                        style = MaterialTheme.typography.titleMedium,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            )
                        }
                    }
                }
            }

            // Bottom Controls (Background Palette if text mode)
            if (uiState.selectedType == StoryCreationType.TEXT) {
                // Shown only in text mode. Photo and video modes have no palette, so the weighted
                // canvas grows by the row's height.
                LazyRow(
                    modifier = Modifier
                        .padding(bottom = 12.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Example: with backgroundStyle "gradient_ocean", only the third swatch shows
                    // the ring and check. With an id that matches no option, no swatch is checked
                    // while the canvas still shows the first option.
                    items(storyBackgroundOptions) { option ->
                        val isSelected = option.id == uiState.backgroundStyle
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(option.brush)
                                .clickable { viewModel.setBackgroundStyle(option.id) },
                            contentAlignment = Alignment.Center
                        ) {
                            // The selected mark is a transparent circle with a white 2dp border,
                            // the same size as the swatch, with a check icon drawn on top.
                            if (isSelected) {
                                Surface(
                                    modifier = Modifier.size(36.dp),
                                    shape = CircleShape,
                                    color = Color.Transparent,
                                    border = androidx.compose.foundation.BorderStroke(2.dp, CrushWhite)
                                ) {}
                                Icon(
                                    imageVector = Icons.Default.Check,
                                    contentDescription = "Selected",
                                    tint = CrushWhite,
                                    modifier = Modifier.size(18.dp)
                                )
                            }
                        }
                    }
                }
            }

            // Visibility & Post Options bar
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                // Audience row. The literal strings college and public are both sent to
                // setVisibility and compared against uiState.visibility, so any other stored value
                // leaves both chips unselected.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "Audience:",
                        color = CrushTextSecondaryLight,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Selecting a chip only sends its string to the view model. Tapping a chip
                    // that is already selected sends the same value again, so the chips work as a
                    // single choice, not a toggle.
                    FilterChip(
                        selected = uiState.visibility == "college",
                        onClick = { viewModel.setVisibility("college") },
                        label = { Text("My College Only") },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = Color(0xFFFFF0F5),
                            selectedLabelColor = CrushPink
                        )
                    )
                    // Same colours as the college chip, so the selected option looks the same
                    // whichever chip it is.
                    FilterChip(
                        selected = uiState.visibility == "public",
                        onClick = { viewModel.setVisibility("public") },
                        label = { Text("Public") },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = Color(0xFFFFF0F5),
                            selectedLabelColor = CrushPink
                        )
                    )
                }
                // Gap between the audience row and the share button.
                Spacer(Modifier.height(12.dp))
                // "Share Story" Action Button
                Button(
                    onClick = { viewModel.shareStory() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .testTag("share_story_button"),
                    enabled = !uiState.isUploading,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CrushPink)
                ) {
                    // While isUploading is true the button is disabled and shows a spinner in
                    // place of its label, so shareStory can't be started twice by repeated taps
                    // during an upload.
                    if (uiState.isUploading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = CrushWhite
                        )
                    } else {
                        // Icon and label sit in a row, centred vertically, with an 8dp gap.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // contentDescription is null because the Share Story text next to the
                            // icon already labels the button.
                            Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = "Share Story",
                                style = MaterialTheme.typography.titleMedium.copy(
                                    color = CrushWhite,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
