/*
 * Draws the Discover tab from the `DiscoverViewModel`'s `uiState` and sends every user action back
 * to that view model. Each recomposition picks one of three bodies under the search field: a
 * loading skeleton, an error with retry, or a pull-to-refresh list of student cards. The rest is
 * driven by state: follow buttons are disabled while a student's id is in `inFlightFollowIds`, and
 * the report dialog shows whenever `reportingStudent` is non-null. The tab reselect trigger and
 * the snackbar message are handled by keyed effects. The `LazyListState` is shared by the reselect
 * effect and the list it scrolls.
 */
package com.example.feature.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.DiscoverStudent
import com.example.ui.components.CrushError
import com.example.ui.components.CrushUserAvatar

import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushWhite

/**
 * Bold large title in the surface's on-color; passed directly as the top bar's `title` slot.
 */
internal val DiscoverTitle: @Composable () -> Unit = {
    Text(
        text  = "Discover Students",
        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
        color = MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * The container color is set to the surface color so the bar matches the card surfaces below it.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal val DiscoverTopBar: @Composable () -> Unit = {

    TopAppBar(
        title = DiscoverTitle,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}

/**
 * Placeholder for the search field, shown by `OutlinedTextField` only while the query is empty.
 */
internal val SearchPlaceholderText: @Composable () -> Unit = {

    Text(
        text     = "Search by name, college, major, interest...",
        fontSize = 13.sp,
        color    = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Leading icon of the search field, tinted with the app's pink accent.
 */
internal val SearchIcon: @Composable () -> Unit = {

    Icon(
        Icons.Default.Search,
        contentDescription = "Search",
        modifier = Modifier.size(20.dp),
        tint = crushPink,
    )
}

/**
 * Content of the clear button that `DiscoverScreen` adds to the search field only when the query
 * is non-empty.
 */
internal val ClearSearchIcon: @Composable () -> Unit = {

    Icon(
        Icons.Default.Clear,
        contentDescription = "Clear search",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Large decorative icon for the empty-list message; it has no content description because the text
 * beside it carries the meaning.
 */
internal val LargeSearchIcon: @Composable () -> Unit = {

    Box(contentAlignment = Alignment.Center) {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = crushPink,
        )
    }
}

/**
 * White flag drawn inside the pink circle on each student card; the circle's own `clickable`
 * handles the tap.
 */
internal val ReportUserIcon: @Composable () -> Unit = {

    Box(contentAlignment = Alignment.Center) {
        Icon(
            Icons.Default.Flag,
            contentDescription = "Report User",
            modifier = Modifier.size(16.dp),
            tint = crushWhite,
        )
    }
}

/**
 * This and the next four lambdas draw nothing; each is the content of a skeleton `Surface`, whose
 * size, shape and tint form the visible block.
 */
internal val HeaderPlaceholder: @Composable () -> Unit = {

}

internal val PlaceholderLine: @Composable () -> Unit = {

}

internal val PlaceholderShortLine: @Composable () -> Unit = {

}

internal val PlaceholderCardLeft: @Composable () -> Unit = {

}

internal val PlaceholderCardRight: @Composable () -> Unit = {

}

// Skeleton layout made of empty tinted surfaces.
internal val DiscoverLoadingSkeleton: @Composable () -> Unit = {

    Column(modifier = Modifier.fillMaxSize()) {
        // Full-width header block of fixed 160 dp height at the top of the skeleton.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp),
            color    = Color(0xFFF2EAF4),
            content  = HeaderPlaceholder
        )
        // Two text-like bars (140 dp and 90 dp wide) and a row of two equal-weight blocks, spaced
        // 8 dp apart under 16 dp padding.
        Column(
            modifier            = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content             = {
                Surface(
                    modifier = Modifier.width(140.dp).height(16.dp),
                    shape = RoundedCornerShape(4.dp),
                    color    = Color(0xFFF0E6F2),
                    content              = PlaceholderLine
                )
                Surface(
                    modifier = Modifier.width(90.dp).height(12.dp),
                    shape = RoundedCornerShape(4.dp),
                    color    = Color(0xFFF0E6F2),
                    content             = PlaceholderShortLine
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier              = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    content               = {
                        Surface(
                            modifier = Modifier.weight(1f).height(40.dp),
                            shape = RoundedCornerShape(8.dp),
                            color    = Color(0xFFF0E6F2),
                            content                = PlaceholderCardLeft
                        )
                        Surface(
                            modifier = Modifier.weight(1f).height(40.dp),
                            shape = RoundedCornerShape(8.dp),
                            color    = Color(0xFFF0E6F2),
                            content               = PlaceholderCardRight
                        )
                    }
                )
            }
        )

    }
}

/**
 * Close glyph for the report dialog's close button, in the secondary text color.
 */
internal val CloseIcon: @Composable () -> Unit = {

    Icon(Icons.Default.Close, "Close", tint = crushTextSecondaryLight)
}

/**
 * Placeholder for the optional details field in the report dialog.
 */
internal val DetailsPlaceholderText: @Composable () -> Unit = {

    Text("Additional details (optional)...", fontSize = 13.sp, color = crushTextSecondaryLight)
}

// Reason key paired with its display label, as on the public profile's report dialog.
private val discoverReportReasons = listOf(
    "harassment" to "Harassment",
    "spam" to "Spam",
    "fake_account" to "Fake Account / Impersonation",
    "inappropriate_content" to "Inappropriate Content",
    "other" to "Other Issue"
)

/**
 * The Discover tab: a searchable list of students to follow, report or open.
 *
 * @param onNavigateToProfile opens a student's profile by user id
 * @param discoverReselectTrigger a positive change scrolls the list to the top, or re-fetches
 * when already there
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiscoverScreen(
    onNavigateToProfile: (Long) -> Unit = {},
    discoverReselectTrigger: Long = 0L,
    modifier: Modifier = Modifier,
    viewModel: DiscoverViewModel = viewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, so a backgrounded screen does not
    // keep recomposing from the flow.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // Shared between the reselect effect and the `LazyColumn`, so the effect reads and drives the
    // real scroll position.
    val listState = rememberLazyListState()

    // Same reselect rule as the Crush tab.
    LaunchedEffect(discoverReselectTrigger) {
        // The default of 0 means no reselect yet, so the first composition neither scrolls nor
        // reloads. The effect reruns only when the value changes; the same value sent twice does
        // nothing.
        if (discoverReselectTrigger > 0L) {
            // Example: index 0 with offset 40 px counts as already at the top and triggers a
            // reload. Index 0 with offset 80 px, or any index above 0, scrolls back up instead.
            if (listState.firstVisibleItemIndex != 0 || listState.firstVisibleItemScrollOffset > 60) {
                listState.animateScrollToItem(0)
            } else {
                // Called with its default arguments, the same call pull-to-refresh makes.
                viewModel.loadDiscoverFeed()
            }
        }
    }

    // Keyed on the message text. If a new message arrives while one is showing, the effect
    // restarts and the cancelled run never reaches `clearSnackbar`.
    LaunchedEffect(uiState.snackbarMessage) {
        uiState.snackbarMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            // Cleared only after `showSnackbar` returns, that is after the snackbar is dismissed
            // or times out. This lets the same text post again later and fire the effect anew.
            viewModel.clearSnackbar()
        }
    }

    // The test tag is added to the caller's modifier, so callers can still size or pad the screen.
    Scaffold(
        modifier = modifier.testTag("discover_screen"),
        topBar = DiscoverTopBar,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Every keystroke goes straight to `onSearchQueryChanged`. The field stays visible in
            // all three body states below, so filtering is possible even while the list loads.
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = viewModel::onSearchQueryChanged,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .testTag("discover_search_field"),
                placeholder = SearchPlaceholderText,
                leadingIcon = SearchIcon,
                trailingIcon = if (uiState.searchQuery.isNotEmpty()) {
                    { IconButton(onClick = { viewModel.onSearchQueryChanged("") }, content = ClearSearchIcon) }
                } else null,
                singleLine = true,
                shape = RoundedCornerShape(16.dp)
            )

            // The skeleton only replaces the list on a load with nothing cached; with students
            // already present, a reload shows through the pull-to-refresh indicator instead.
            if (uiState.isLoading && uiState.students.isEmpty()) {
                DiscoverLoadingSkeleton()
            } else if (uiState.errorMessage != null && uiState.students.isEmpty()) {
                // Likewise the full-screen error only appears when there are no students to show;
                // an error with data present keeps the list.
                CrushError(
                    message = uiState.errorMessage ?: "Unable to load students.",
                    modifier = Modifier.padding(24.dp),
                    onRetry = { viewModel.loadDiscoverFeed(isInitial = true) }
                )
            } else {
                // The spinner follows `uiState.isRefreshing`, so it stays up until the view model
                // clears that flag, not until the callback returns.
                PullToRefreshBox(
                    isRefreshing = uiState.isRefreshing,
                    onRefresh = { viewModel.loadDiscoverFeed() },
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Uses the shared `listState`, which is what lets the reselect effect scroll
                    // this list to item 0.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Shown when the filtered list is empty, whether the full list is empty
                        // too or the search matches nothing. The `items` call below then adds no
                        // rows.
                        if (uiState.filteredStudents.isEmpty()) {
                            item {
                                Column(
                                    modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    LargeSearchIcon()
                                    Spacer(Modifier.height(12.dp))
                                    // Uses `isNotBlank`, while the clear button uses `isNotEmpty`.
                                    // A query of only spaces therefore shows the clear button with
                                    // the generic message; a query of "  ana " shows No students
                                    // match "ana".
                                    Text(
                                        text = if (uiState.searchQuery.isNotBlank()) "No students match \"${uiState.searchQuery.trim()}\""
                                               else "No students to discover yet",
                                        color = crushTextSecondaryLight,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                        }
                        // Keyed by student id so rows keep their state across filtering and
                        // reordering. Lazy list keys must be unique, so two students with the same
                        // id in `filteredStudents` make the list throw.
                        items(uiState.filteredStudents, key = { it.id }) { student ->
                            DiscoverStudentCard(
                                student = student,
                                isFollowBusy = student.id in uiState.inFlightFollowIds,
                                onOpen = { onNavigateToProfile(student.id) },
                                onToggleFollow = { viewModel.toggleFollow(student) },
                                onReport = { viewModel.openReportDialog(student) }
                            )
                        }
                    }
                }
            }
        }
    }

    // Placed after the `Scaffold` but shown in its own window by `Dialog`, so it overlays the
    // whole screen. It disappears as soon as the view model sets `reportingStudent` back to null.
    uiState.reportingStudent?.let { student ->
        ReportStudentDialog(
            student = student,
            isSubmitting = student.id in uiState.inFlightReportIds,
            onDismiss = { viewModel.closeReportDialog() },
            onSubmit = { reason, details -> viewModel.submitReport(student.id, reason, details) }
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DiscoverStudentCard(
    student: DiscoverStudent,
    isFollowBusy: Boolean,
    onOpen: () -> Unit,
    onToggleFollow: () -> Unit,
    onReport: () -> Unit
) {
    // The whole card opens the profile. The report circle and the follow button have their own
    // click handlers, which take the tap before it reaches this one.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpen() }
            .testTag("discover_student_${student.id}"),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        // Layout top to bottom: avatar row, optional interest chips, then the full-width follow
        // button.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name and username are passed along with the photo URL, presumably for the
                // case where no photo is set.
                CrushUserAvatar(
                    photoUrl = student.profilePhoto,
                    name = student.name,
                    username = student.username,
                    size = 56.dp
                )
                Spacer(Modifier.width(12.dp))
                // Takes the remaining width, so long names and details ellipsize rather than
                // pushing out the report circle.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = student.name,
                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The badge follows the name inside the same row, so a long name is cut by
                        // ellipsis before the badge.
                        if (student.isCollegeVerified) {
                            Spacer(Modifier.width(4.dp))
                            Icon(Icons.Default.Verified, contentDescription = "Verified", modifier = Modifier.size(14.dp), tint = crushPink)
                        }
                    }
                    // The username is always shown with an @ prefix.
                    Text("@${student.username}", fontSize = 13.sp, color = crushTextSecondaryLight)
                    // The college is kept whenever it is non-null. A blank course is dropped, and
                    // a year becomes "Year n". Example: college "State U", course " ", year 2
                    // gives "State U • Year 2". With all three null the string is empty and no
                    // line is drawn.
                    val details = listOfNotNull(
                        student.collegeDisplayName,
                        student.course?.takeIf { it.isNotBlank() },
                        student.academicYear?.let { "Year $it" }
                    ).joinToString(" • ")
                    if (details.isNotBlank()) {
                        Text(details, fontSize = 12.sp, color = crushTextSecondaryLight, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // The flag icon is white, so it sits on a pink circle.
                Surface(
                    modifier = Modifier.size(32.dp).clickable { onReport() },
                    shape = CircleShape,
                    color = crushPink.copy(alpha = 0.8f),
                    content = ReportUserIcon
                )
            }
            // With no interests the chip row is left out entirely, so the card does not reserve an
            // empty gap for it.
            if (student.interests.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // At most the first five interests are shown; chips wrap onto new lines as
                    // width runs out.
                    student.interests.take(5).forEach { interest ->
                        Surface(shape = RoundedCornerShape(12.dp), color = crushPink.copy(alpha = 0.10f)) {
                            Text(interest, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), fontSize = 12.sp, color = crushPink)
                        }
                    }
                }
            }
            // The same callback follows or unfollows; only the label and button style show which
            // one the view model will do.
            val followLabel = if (student.isFollowing) "Following" else "Follow"
            if (student.isFollowing) {
                // Both variants are disabled while this student's follow request is in flight, so
                // repeated taps cannot send overlapping toggles.
                OutlinedButton(onClick = onToggleFollow, enabled = !isFollowBusy, modifier = Modifier.fillMaxWidth()) { Text(followLabel) }
            } else {
                Button(onClick = onToggleFollow, enabled = !isFollowBusy, modifier = Modifier.fillMaxWidth()) { Text(followLabel) }
            }
        }
    }
}

@Composable
private fun ReportStudentDialog(
    student: DiscoverStudent,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (reason: String, details: String?) -> Unit
) {
    // Remembered inside the dialog, so each opening starts with the first reason and no details.
    var selectedReason by remember { mutableStateOf(discoverReportReasons.first().first) }
    // Free text that starts empty and is passed to `onSubmit` as typed, including when it is left
    // empty.
    var details by remember { mutableStateOf("") }
    // Tapping outside or pressing back is ignored while submitting, so the dialog cannot close
    // under a request that is still running.
    Dialog(onDismissRequest = { if (!isSubmitting) onDismiss() }) {
        // Fills the dialog window's width; the test tag lets UI tests find the dialog.
        Surface(
            modifier = Modifier.fillMaxWidth().testTag("discover_report_dialog"),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            // Scrolls on short screens, where the reasons and the details field do not all fit.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The title takes all width left over by the close button, so a long username
                // cannot push the button off the row.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Report @${student.username}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    // Disabled during submission for the same reason outside taps are ignored.
                    IconButton(onClick = onDismiss, enabled = !isSubmitting, content = CloseIcon)
                }
                // One row per reason, in list order; the stored value is the key, while only the
                // label is displayed.
                discoverReportReasons.forEach { (key, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(selected = selectedReason == key, onClick = { selectedReason = key }),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The radio button and the row's `selectable` set the same key, so a tap
                        // on either selects the reason.
                        RadioButton(selected = selectedReason == key, onClick = { selectedReason = key })
                        Text(label, fontSize = 14.sp)
                    }
                }
                // At least two lines tall, so the optional details have visible room before typing
                // starts.
                OutlinedTextField(
                    value = details,
                    onValueChange = { details = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = DetailsPlaceholderText,
                    minLines = 2
                )
                // Sends the selected reason and the details but does not close the dialog.
                // Closing, and the reset of these fields, happen when the view model clears
                // `reportingStudent`.
                Button(
                    onClick = { onSubmit(selectedReason, details) },
                    enabled = !isSubmitting,
                    modifier = Modifier.fillMaxWidth().testTag("discover_report_submit")
                ) {
                    // The label switches while this student's id is in `inFlightReportIds`, the
                    // same condition that disables the button.
                    Text(if (isSubmitting) "Submitting..." else "Submit Report")
                }
            }
        }
    }
}
