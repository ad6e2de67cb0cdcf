package com.example.feature.profile.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushError
import com.example.ui.components.CrushTextField
import com.example.ui.theme.CrushDark
import com.example.ui.theme.CrushTextSecondaryLight

// Values sent as "gender"; the view model stores them lower-cased.
private val genderOptions = listOf("Male", "Female", "Other")

/**
 * Onboarding step: course, academic year, gender and bio. Continue saves them and then calls
 * [onSuccess]; the logout icon calls [onNavigateBack].
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ProfileDetailsScreen(
    viewModel: ProfileDetailsViewModel = viewModel(),
    onSuccess: () -> Unit,
    onNavigateBack: () -> Unit = {}
) {
    val uiState by viewModel.uiState.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Campus Profile Setup", fontWeight = FontWeight.Bold, color = CrushDark) },
                actions = {
                    IconButton(onClick = onNavigateBack, modifier = Modifier.testTag("profile_details_logout_button")) {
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
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 12.dp)
                .testTag("profile_details_screen"),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("About you", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = CrushDark)

            uiState.errorMessage?.let { CrushError(message = it) }

            CrushTextField(
                value = uiState.course,
                onValueChange = { viewModel.onCourseChanged(it) },
                label = "Course or major",
                placeholder = "e.g. Computer Science",
                leadingIcon = Icons.Default.School,
                enabled = !uiState.isSubmitting,
                testTag = "profile_course_input"
            )

            Text("Academic year", style = MaterialTheme.typography.labelLarge, color = CrushDark)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                (1..8).forEach { year ->
                    FilterChip(
                        selected = uiState.academicYear == year,
                        onClick = { viewModel.onAcademicYearSelected(year) },
                        label = { Text("Year $year") },
                        modifier = Modifier.testTag("academic_year_$year")
                    )
                }
            }

            Text("Gender", style = MaterialTheme.typography.labelLarge, color = CrushDark)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                genderOptions.forEach { option ->
                    FilterChip(
                        selected = uiState.gender == option.lowercase(),
                        onClick = { viewModel.onGenderSelected(option) },
                        label = { Text(option) },
                        modifier = Modifier.testTag("gender_${option.lowercase()}")
                    )
                }
            }

            OutlinedTextField(
                value = uiState.bio,
                onValueChange = { viewModel.onBioChanged(it) },
                label = { Text("Bio (optional)") },
                supportingText = { Text("${uiState.bioCharCount}/500", color = CrushTextSecondaryLight) },
                enabled = !uiState.isSubmitting,
                minLines = 3,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("profile_bio_input")
            )

            CrushButton(
                text = "Continue",
                onClick = { viewModel.submitProfileDetails(onSuccess) },
                enabled = uiState.canSubmit,
                loading = uiState.isSubmitting,
                testTag = "profile_details_continue_button"
            )
        }
    }
}
