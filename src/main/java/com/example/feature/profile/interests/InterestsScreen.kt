/*
 * Renders the interest-picking step of profile setup: a header with a live selection counter, an
 * optional error box, then either a loading spinner, an empty-state panel or a wrapping set of
 * chips, plus a save button pinned in the bottom bar. All display state comes from
 * viewModel.uiState; the screen keeps no state of its own and only sends user actions back through
 * toggleInterest, saveInterests and loadInterests. InterestChip is stateless: the screen works out
 * each chip's selected and disabled flags and passes them in with a click callback.
 */
package com.example.feature.profile.interests

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.Interest
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushError
import com.example.ui.components.CrushLoading
import com.example.ui.theme.CrushDark
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushTextSecondaryLight
import com.example.ui.theme.CrushWhite

/**
 * Every branch below is chosen from the collected uiState on each recomposition. onSuccess is
 * never called here directly; it is handed to saveInterests so the view model decides when to
 * invoke it. onNavigateBack defaults to an empty lambda.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun InterestsScreen(
    viewModel: InterestsViewModel,
    onSuccess: () -> Unit,
    onNavigateBack: () -> Unit = {}
) {
    // The delegate reads the latest emitted state, and each new emission recomposes the whole
    // screen, including the bottom bar and every chip.
    val uiState by viewModel.uiState.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "Campus Profile Setup",
                        fontWeight = FontWeight.Bold,
                        color = CrushDark
                    )
                },
                actions = {
                    IconButton(
                        onClick = onNavigateBack,
                        modifier = Modifier.testTag("interests_logout_button")
                    ) {
                        // Tapping this icon calls onNavigateBack. With the default empty lambda,
                        // the tap does nothing.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.Logout,
                            contentDescription = "Logout",
                            tint = CrushDark
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent
                )
            )
        },
        bottomBar = {
            if (!uiState.isLoading && uiState.interests.isNotEmpty()) {
                // The bottom bar is composed only after loading has finished and at least one
                // interest exists, so the save button never sits under the spinner or the
                // empty-state panel.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = CrushWhite,
                    shadowElevation = 8.dp
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp, vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The label only reads isMinMet; it does not compute it. For example, with
                        // minimumRequired 3 and selectedCount 1 while isMinMet is false, the label
                        // is "Select at least 3 (1/3)".
                        val label = if (uiState.isMinMet) {
                            "Finish & Discover Campus"
                        } else {
                            "Select at least ${uiState.minimumRequired} (${uiState.selectedCount}/${uiState.minimumRequired})"
                        }
                        // enabled and isLoading are taken straight from canSave and isSaving, so
                        // the rules for when saving is allowed live in the state, not in this
                        // screen.
                        CrushButton(
                            text = label,
                            onClick = { viewModel.saveInterests(onSuccess) },
                            enabled = uiState.canSave,
                            isLoading = uiState.isSaving,
                            testTag = "save_interests_button"
                        )
                    }
                }
            }
        },
        containerColor = Color(0xFFFCF9FC)
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .testTag("interests_screen")
        ) {
            // Header section
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Pick your interests",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    color = CrushDark
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Choose what you enjoy to find people who share your vibe.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = CrushTextSecondaryLight
                )

                Spacer(modifier = Modifier.height(14.dp))

                // Progress / Counter indicator
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The counter pill switches its background, icon and tint together on
                    // isMinMet: neutral with a heart before the minimum is reached, pink with a
                    // check after. With maximumAllowed 5 and two chosen, the text reads "2 of 5
                    // selected".
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = if (uiState.isMinMet) CrushPink.copy(alpha = 0.12f) else Color(0xFFF3EBF5)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = if (uiState.isMinMet) Icons.Default.Check else Icons.Default.Favorite,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = if (uiState.isMinMet) CrushPink else Color(0xFFA098A6)
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "${uiState.selectedCount} of ${uiState.maximumAllowed} selected",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold,
                                color = if (uiState.isMinMet) CrushPink else CrushDark
                            )
                        }
                    }

                    // This line is fixed text built from the same limits, so it does not change as
                    // chips are toggled.
                    Text(
                        text = "Min: ${uiState.minimumRequired} • Max: ${uiState.maximumAllowed}",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFFA098A6)
                    )
                }
            }

            // Error display when an error exists and nothing is loading
            if (uiState.errorMessage != null && !uiState.isLoading) {
                // The error box is hidden while isLoading is true. Otherwise it can appear above
                // the chip list or the empty state, so an error and content may be shown at the
                // same time.
                Box(
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The elvis fallback only satisfies the nullable type; the enclosing check has
                    // already excluded null. Retry always calls loadInterests, whichever action
                    // set the message.
                    CrushError(
                        message = uiState.errorMessage ?: "",
                        onRetry = { viewModel.loadInterests() }
                    )
                }
            }

            // Main area content
            if (uiState.isLoading) {
                // weight(1f) gives this box the height left over after the header and any error in
                // the parent Column. The empty-state box and the list below use the same modifier.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    CrushLoading(message = "Loading campus interests...")
                }
            } else if (uiState.interests.isEmpty()) {
                // This branch runs when loading has finished but the list is empty. Its button
                // reloads through loadInterests, just like the error box's retry.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f)
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Surface(
                            modifier = Modifier.size(64.dp),
                            shape = CircleShape,
                            color = Color(0xFFF3EBF5)
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Icon(
                                    imageVector = Icons.Default.Category,
                                    contentDescription = null,
                                    modifier = Modifier.size(32.dp),
                                    tint = Color(0xFF6B5E76)
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = "No interests available",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = CrushDark
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "Unable to load interests directory right now.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = CrushTextSecondaryLight
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        TextButton(onClick = { viewModel.loadInterests() }) {
                            Text("Retry Loading")
                        }
                    }
                }
            } else {
                // The list holds only two items. The whole chip set is a single item, so all chips
                // are composed together rather than lazily one by one.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f)
                        .testTag("interests_list"),
                    contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp)
                ) {
                    item {
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Once isMaxReached is true, only unselected chips are marked
                            // disabled; selected chips stay tappable so the user can still
                            // deselect. For example, with a maximum of 5 and five chosen, those
                            // five stay active and the rest are greyed out.
                            uiState.interests.forEach { interest ->
                                val selected = uiState.selectedIds.contains(interest.id)
                                // Show visual disable state if max is reached for un-selected interests
                                val isDisabledStateMax = !selected && uiState.isMaxReached

                                InterestChip(
                                    interest = interest,
                                    isSelected = selected,
                                    isDisabled = isDisabledStateMax,
                                    onClick = {
                                        if (!isDisabledStateMax && !uiState.isSaving) {
                                            // The guard repeats the disabled check and also blocks
                                            // toggling while a save is in progress. The chip's own
                                            // clickable only looks at isDisabled, so the isSaving
                                            // check exists only here.
                                            viewModel.toggleInterest(interest.id)
                                        }
                                    }
                                )
                            }
                        }
                    }

                    // The footer note is the second lazy item, so it scrolls together with the
                    // chips instead of staying fixed.
                    item {
                        Spacer(modifier = Modifier.height(24.dp))
                        Text(
                            text = "Your selected interests appear on your public Crush profile card. They enable the matchmaking algorithm to connect you to people who share your active vibes.",
                            style = MaterialTheme.typography.labelSmall,
                            color = CrushTextSecondaryLight
                        )
                    }
                }
            }
        }
    }
}

/**
 * InterestChip turns the two flags into a look. isSelected is tested before isDisabled in every
 * color choice, so a chip that is both selected and disabled is drawn as selected. The background
 * and content colors animate between targets, while the border and elevation change at once.
 */
@Composable
fun InterestChip(
    interest: Interest,
    isSelected: Boolean,
    isDisabled: Boolean,
    onClick: () -> Unit
) {
    // Aesthetic colors
    val backgroundColor by animateColorAsState(
        targetValue = if (isSelected) {
            CrushPink
        } else if (isDisabled) {
            // This is the disabled background used for unselected chips while the maximum is
            // reached.
            Color(0xFFF9F7FA) // Light grey tint when disabled
        } else {
            CrushWhite
        },
        label = "chip_bg"
    )

    val contentColor by animateColorAsState(
        targetValue = if (isSelected) {
            CrushWhite
        } else if (isDisabled) {
            // The faded content color is applied only to the name text. The leading icon text
            // keeps its default style color.
            Color(0xFFC0B8C4) // Soft faint textual representation
        } else {
            CrushDark
        },
        label = "chip_content"
    )

    // The border color is not wrapped in animateColorAsState, so it jumps to its new value while
    // the fill color animates.
    val borderColor = if (isSelected) {
        CrushPink
    } else if (isDisabled) {
        Color(0xFFEFE8F2)
    } else {
        Color(0xFFE4DAE8)
    }

    // clip comes before clickable so the press ripple stays inside the rounded shape. When
    // isDisabled is true, clickable is turned off and taps never reach onClick. The test tag
    // includes the interest id, so each chip can be found on its own.
    Surface(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .clickable(enabled = !isDisabled) { onClick() }
            .testTag("interest_chip_${interest.id}"),
        shape = RoundedCornerShape(20.dp),
        color = backgroundColor,
        shadowElevation = if (isSelected) 3.dp else 0.dp,
        border = BorderStroke(1.dp, borderColor)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is shown as text, and only when it is non-null and not blank. A null or
            // whitespace-only icon leaves just the name.
            interest.icon?.let {
                if (it.isNotBlank()) {
                    Text(
                        text = it,
                        modifier = Modifier.padding(end = 6.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            // The selected state is signalled by both color and weight, Bold against Medium, so it
            // stays visible even partway through the color animation.
            Text(
                text = interest.name,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                color = contentColor
            )
            // The trailing check and its spacer are added only for selected chips. It is tinted
            // white to match the selected content color on the pink background.
            if (isSelected) {
                Spacer(modifier = Modifier.width(6.dp))
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = CrushWhite
                )
            }
        }
    }
}
