/*
 * Renders the account deletion form and hands control back once deletion succeeds. Text edits and
 * the submit tap go to DeleteAccountViewModel, which owns all the state. The screen only reads its
 * uiState and mirrors it: the fields lock and the button spins while a request runs, and an error
 * line appears under the fields. When isDeleted flips to true, onAccountDeleted is invoked, while
 * going back is left to onNavigateBack.
 */
package com.example.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushPasswordField
import com.example.ui.components.CrushTextField
import com.example.ui.theme.crushErrorColor

@Composable
fun DeleteAccountScreen(
    onNavigateBack: () -> Unit,
    onAccountDeleted: () -> Unit,
    viewModel: DeleteAccountViewModel = viewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, so an update that arrives in the
    // background is picked up on return from the StateFlow's current value.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // The repository has already cleared the stored token; onAccountDeleted finishes the logout.
    LaunchedEffect(uiState.isDeleted) {
        // Keyed on isDeleted, the effect also runs once with false on first composition and then
        // does nothing; onAccountDeleted fires only on the change to true.
        if (uiState.isDeleted) onAccountDeleted()
    }

    Scaffold(
        modifier = Modifier.testTag("delete_account_screen"),
        topBar = { SettingsSubScreenTopBar("Delete account", onNavigateBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                "This permanently deletes your CRUSH account, profile, posts and messages. It cannot be undone.",
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = crushErrorColor
            )
            // Both fields are disabled while isLoading, so the password and confirmation cannot
            // change under a request in flight; any edit clears the shown error in the view model.
            CrushPasswordField(
                value = uiState.password,
                onValueChange = viewModel::onPasswordChanged,
                label = "Password",
                enabled = !uiState.isLoading,
                testTag = "delete_account_password"
            )
            CrushTextField(
                value = uiState.confirmationText,
                onValueChange = viewModel::onConfirmationChanged,
                label = "Type DELETE to confirm",
                enabled = !uiState.isLoading,
                testTag = "delete_account_confirmation"
            )
            uiState.errorMessage?.let {
                Text(it, color = crushErrorColor, modifier = Modifier.testTag("delete_account_error"))
            }
            // Taps during loading still reach deleteAccount, which returns early while isLoading
            // is set, so only one request is sent.
            CrushButton(
                text = "Delete my account",
                onClick = { viewModel.deleteAccount() },
                isLoading = uiState.isLoading,
                customColor = crushErrorColor,
                testTag = "delete_account_submit"
            )
        }
    }
}
