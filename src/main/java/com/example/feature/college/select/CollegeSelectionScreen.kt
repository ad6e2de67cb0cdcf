/*
 * Lets the user search the college directory and choose one, with a confirm dialog before the
 * choice is sent. All data comes from CollegeSelectionViewModel's uiState: typing updates
 * searchQuery, the list shows filteredColleges, tapping a row sets selectedCollegeForConfirmation,
 * which opens the dialog, and Confirm hands onCollegeSelected to confirmCollegeSelection so the
 * ViewModel decides when to call it. errorMessage is shared by list loading and selection, and
 * where it shows depends on whether the dialog is open.
 */
package com.example.feature.college.select

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.College
import com.example.ui.components.CrushError
import com.example.ui.components.CrushLoading
import com.example.ui.components.CrushTextField
import com.example.ui.components.CrushUserAvatar
import com.example.ui.theme.CrushDark
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushTextSecondaryLight

/**
 * Onboarding step: pick the user's college from the directory. Tapping a college opens a
 * confirmation dialog; confirming sends the selection and then calls [onCollegeSelected].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollegeSelectionScreen(
    viewModel: CollegeSelectionViewModel = viewModel(),
    onCollegeSelected: () -> Unit,
    onLoginInstead: () -> Unit = {}
) {
    // Each new state emitted by the ViewModel recomposes the whole screen, the dialog included.
    val uiState by viewModel.uiState.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Select your college", fontWeight = FontWeight.Bold, color = CrushDark) },
                actions = {
                    IconButton(onClick = onLoginInstead, modifier = Modifier.testTag("college_select_logout_button")) {
                        // Both this action and the text button at the bottom call onLoginInstead.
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
                .padding(horizontal = 16.dp)
                .testTag("college_selection_screen"),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            CrushTextField(
                value = uiState.searchQuery,
                onValueChange = { viewModel.onSearchQueryChanged(it) },
                label = "Search colleges",
                placeholder = "Name, city or email domain",
                leadingIcon = Icons.Default.Search,
                testTag = "college_search_input"
            )

            // Errors from the selection itself are shown in the dialog, which stays open.
            val error = uiState.errorMessage
            // Retry always reloads the college list, whatever produced the error.
            if (error != null && uiState.selectedCollegeForConfirmation == null) {
                CrushError(message = error, onRetry = { viewModel.loadColleges() })
            }

            // The full-area spinner appears only on a first load with nothing to show; a reload
            // over a list already held keeps the list on screen. Both branches take weight(1f), so
            // the bottom button stays below the remaining space.
            if (uiState.isLoading && uiState.colleges.isEmpty()) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    CrushLoading(message = "Loading colleges...")
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .testTag("college_list")
                ) {
                    // Rows are keyed by college id, so rows keep their identity as the filter
                    // changes; LazyColumn throws if two colleges share an id.
                    items(uiState.filteredColleges, key = { it.id }) { college ->
                        CollegeRow(college = college, onClick = { viewModel.onCollegeTapped(college) })
                        HorizontalDivider()
                    }
                    // The empty notice needs all three conditions, e.g. a search with no matches
                    // after loading has finished; while loading or while an error banner shows,
                    // the list is simply left empty.
                    if (!uiState.isLoading && uiState.filteredColleges.isEmpty() && error == null) {
                        item {
                            Text(
                                text = "No colleges match your search.",
                                color = CrushTextSecondaryLight,
                                modifier = Modifier.padding(vertical = 24.dp)
                            )
                        }
                    }
                }
            }

            TextButton(
                onClick = onLoginInstead,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) {
                Text("Log in with another account", color = CrushPink)
            }
        }
    }

    // The dialog sits outside the Scaffold and appears whenever a college awaits confirmation; its
    // Confirm and Cancel buttons are disabled while isSelecting is true.
    uiState.selectedCollegeForConfirmation?.let { college ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissConfirmationDialog() },
            title = { Text("Confirm your college") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("You are joining ${college.name}. You will verify it with your college email next.")
                    // Selection errors show here, in the error colour, while the list banner above
                    // stays hidden.
                    uiState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.confirmCollegeSelection(onCollegeSelected) },
                    enabled = !uiState.isSelecting,
                    modifier = Modifier.testTag("confirm_college_button")
                ) {
                    // The spinner replaces the label during the request, and the button's enabled
                    // flag blocks repeated taps.
                    if (uiState.isSelecting) CircularProgressIndicator(Modifier.size(20.dp)) else Text("Confirm")
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissConfirmationDialog() }, enabled = !uiState.isSelecting) {
                    Text("Cancel")
                }
            }
        )
    }
}

/**
 * One college in the list: logo (or initial), name with short name, and location and email
 * domain underneath.
 */
@Composable
private fun CollegeRow(college: College, onClick: () -> Unit) {
    // The whole row is the tap target; the test tag carries the college id, e.g. college_item_42.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp)
            .testTag("college_item_${college.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CrushUserAvatar(photoUrl = college.logoUrl, name = college.name, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column {
            // Appends the short name in brackets when present: name "Northfield University" with
            // short name "NU" reads "Northfield University (NU)", and a null short name leaves the
            // name alone.
            Text(
                text = listOfNotNull(college.name, college.shortName?.let { "($it)" }).joinToString(" "),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                color = CrushDark
            )
            // Builds the second line from two optional parts joined by " • ": city and state
            // joined by ", ", dropped when the result is blank, then the email domain with exactly
            // one leading @. For example city "Springfield", no state and domain
            // "mail.example.edu" give "Springfield • @mail.example.edu"; a domain stored as
            // "@mail.example.edu" gives the same.
            val details = listOfNotNull(
                listOfNotNull(college.city, college.state).joinToString(", ").ifBlank { null },
                college.emailDomain?.let { "@${it.removePrefix("@")}" }
            ).joinToString(" • ")
            // With no location and no domain the string is empty and the second line is left out.
            if (details.isNotBlank()) {
                Text(details, style = MaterialTheme.typography.bodySmall, color = CrushTextSecondaryLight)
            }
        }
    }
}
