package com.example.feature.profile.publicprofile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushOutlinedButton
import com.example.ui.theme.CrushDark
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushTextSecondaryLight

// Part of the PublicProfileScreen content. It lays out the report form: the
// user's handle, the close icon, the list of reason choices, the description
// field and the cancel and submit buttons.
//
// Members used here that are declared elsewhere in the class:
// private fun selectedReasonValue(selectedReason: MutableState<String?>): String?
// private fun descriptionValue(description: MutableState<String>): String
// private fun onBackClick(viewModel: PublicProfileViewModel)
// private fun onReasonClick(reasonKey: String, selectedReason: MutableState<String?>)
// private fun onReasonSelected(reason: String, uiState: State<PublicProfileUiState>, selectedReason: MutableState<String?>)
// private fun onDescriptionChange(description: MutableState<String>, text: String)
// private fun onCancelClick(viewModel: PublicProfileViewModel)
// private fun onSubmitClick(viewModel: PublicProfileViewModel, selectedReason: MutableState<String?>, description: MutableState<String>)
@Composable
private fun reportFormContent(
    reportReasons: List<Pair<String, String>>,
    selectedReason: MutableState<String?>,
    description: MutableState<String>,
    uiState: State<PublicProfileUiState>,
    viewModel: PublicProfileViewModel
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Kotlin renders a null username in this template as the text "null", so the title
            // reads "Report @null" until the profile has loaded.
            Text(
                "Report @${uiState.value.profile?.username}",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold, color = CrushDark)
            )
            // Every input below is disabled while isReportInFlight is true, so the form cannot be
            // dismissed or edited during a submission.
            IconButton(
                onClick = {
                    onBackClick(viewModel)
                },
                enabled = !uiState.value.isReportInFlight,
                modifier = Modifier.size(24.dp)
            ) {
                Icon(Icons.Default.Close, "Dismiss", tint = CrushTextSecondaryLight)
            }
        }

        Spacer(Modifier.height(12.dp))

        Text(
            "Why are you reporting this student? Your report is confidential.",
            style = MaterialTheme.typography.bodySmall,
            color = CrushTextSecondaryLight
        )

        Spacer(Modifier.height(14.dp))

        // The row and its radio button call different handlers: a row tap goes through
        // onReasonClick, a tap on the button goes through onReasonSelected, which also receives
        // uiState. Changing selection logic means changing both.
        reportReasons.forEach { (reasonKey, displayText) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !uiState.value.isReportInFlight) {
                        onReasonClick(reasonKey = reasonKey, selectedReason = selectedReason)
                    }
                    .padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Selection is matched on the key, not the display text, so renaming a label keeps
                // the choice. While selectedReason holds null, no row is marked.
                RadioButton(
                    selected = selectedReasonValue(selectedReason) == reasonKey,
                    onClick = {
                        onReasonSelected(reasonKey, uiState, selectedReason)
                    },
                    colors = RadioButtonDefaults.colors(
                        selectedColor = CrushPink,
                        unselectedColor = CrushTextSecondaryLight
                    )
                )
                Spacer(Modifier.width(8.dp))
                // This uses the same key test as the radio button, so the highlighted label always
                // agrees with the marked button.
                Text(
                    displayText,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (selectedReasonValue(selectedReason) == reasonKey) CrushDark else CrushTextSecondaryLight
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // maxLines = 3 only limits how many lines are shown; longer text scrolls inside the field
        // and is not cut off.
        OutlinedTextField(
            value = descriptionValue(description),
            onValueChange = {
                onDescriptionChange(description = description, text = it)
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(
                    "Add details (optional)",
                    style = MaterialTheme.typography.bodySmall,
                    color = CrushTextSecondaryLight
                )
            },
            maxLines = 3,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = CrushPink,
                unfocusedBorderColor = Color(0xFFE8DEEC)
            ),
            enabled = !uiState.value.isReportInFlight
        )

        Spacer(Modifier.height(20.dp))

        // Actions
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons take weight 1f, so they split the width left after the 12dp gap
            // equally.
            CrushOutlinedButton(
                text = "Cancel",
                onClick = {
                    onCancelClick(viewModel)
                },
                modifier = Modifier.weight(1f),
                enabled = !uiState.value.isReportInFlight
            )

            // While a report is in flight the button is disabled and its label changes, so a
            // second tap cannot send the report twice.
            CrushButton(
                text = if (uiState.value.isReportInFlight) "Submitting..." else "Submit Report",
                onClick = {
                    onSubmitClick(
                        selectedReason = selectedReason,
                        description = description,
                        viewModel = viewModel
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = !uiState.value.isReportInFlight
            )
        }
    }
}
