/*
 * Shows the change-password form, or, after a success, only the confirmation and a Done button.
 * Every field reads from the view model's state and writes each keystroke back through it; the
 * view model also clears the error on every edit. The submit button leaves both validation and the
 * request to changePassword. isLoading disables the fields while a request is running.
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
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushPasswordField
import com.example.ui.theme.crushErrorColor
import com.example.ui.theme.crushSuccessColor

@Composable
fun ChangePasswordScreen(
    onNavigateBack: () -> Unit,
    viewModel: ChangePasswordViewModel = viewModel()
) {
    // Lifecycle-aware collection stops reading state while the screen is below the started state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    Scaffold(
        modifier = Modifier.testTag("change_password_screen"),
        topBar = { SettingsSubScreenTopBar("Change password", onNavigateBack) },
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
            // Copying the value into a local lets the null check smart-cast it for Text.
            val successMessage = uiState.successMessage
            if (successMessage != null) {
                Text(successMessage, color = crushSuccessColor, modifier = Modifier.testTag("change_password_success"))
                CrushButton(text = "Done", onClick = onNavigateBack, testTag = "change_password_done")
                // Returning early from the Column lambda skips the form, so after a success only
                // the message and Done are shown. Done reuses onNavigateBack.
                return@Column
            }
            // The fields are disabled during a request, so the values on screen stay the ones that
            // were sent.
            CrushPasswordField(
                value = uiState.currentPassword,
                onValueChange = viewModel::onCurrentPasswordChanged,
                label = "Current password",
                enabled = !uiState.isLoading,
                testTag = "change_password_current"
            )
            CrushPasswordField(
                value = uiState.newPassword,
                onValueChange = viewModel::onNewPasswordChanged,
                label = "New password",
                enabled = !uiState.isLoading,
                testTag = "change_password_new"
            )
            CrushPasswordField(
                value = uiState.confirmPassword,
                onValueChange = viewModel::onConfirmPasswordChanged,
                label = "Confirm new password",
                enabled = !uiState.isLoading,
                testTag = "change_password_confirm"
            )
            // Shows either a validation error or the server's message; editing any field clears
            // it.
            uiState.errorMessage?.let {
                Text(it, color = crushErrorColor, modifier = Modifier.testTag("change_password_error"))
            }
            // isLoading is passed only for display; changePassword itself returns early while a
            // request runs.
            CrushButton(
                text = "Change password",
                onClick = { viewModel.changePassword() },
                isLoading = uiState.isLoading,
                testTag = "change_password_submit"
            )
        }
    }
}
