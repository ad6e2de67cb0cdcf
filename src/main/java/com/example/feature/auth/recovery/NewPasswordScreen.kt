package com.example.feature.auth.recovery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushCard
import com.example.ui.components.CrushError
import com.example.ui.components.CrushLogo
import com.example.ui.components.CrushPasswordField
import com.example.ui.theme.CrushDark
import com.example.ui.theme.CrushGradients
import com.example.ui.theme.CrushTextSecondaryLight

/**
 * Last input step of the Forgot Password flow: sets the new password with the token from the
 * verified code.
 */
@Composable
fun NewPasswordScreen(
    viewModel: ForgotPasswordViewModel = viewModel(),
    onSuccess: () -> Unit,
    onBack: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    val scrollState = rememberScrollState()

    // Leave the screen when there is no verified reset session, unless the reset just completed.
    LaunchedEffect(uiState.passwordResetToken) {
        if (uiState.passwordResetToken == null && !uiState.isSuccess) {
            onBack()
        }
    }

    LaunchedEffect(uiState.navigateToRoute) {
        when (uiState.navigateToRoute) {
            "forgot_password_success" -> {
                onSuccess()
                viewModel.resetDestination()
            }
            // The reset session expired: go back towards the first step.
            "forgot_password" -> {
                viewModel.resetDestination()
                onBack()
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CrushGradients.subtleBlush)
            .safeDrawingPadding()
            .imePadding()
            .testTag("new_password_screen"),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp, vertical = 12.dp)
                .widthIn(max = 520.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack, modifier = Modifier.testTag("new_password_back_button")) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = CrushDark)
                }
                CrushLogo(size = 36.dp, fontSize = 22.sp)
                Spacer(Modifier.width(48.dp))
            }

            Spacer(Modifier.height(20.dp))
            Text(
                "Create a new password",
                style = MaterialTheme.typography.headlineLarge,
                color = CrushDark,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Use at least 8 characters.",
                style = MaterialTheme.typography.bodyMedium,
                color = CrushTextSecondaryLight,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(28.dp))

            CrushCard(modifier = Modifier.fillMaxWidth(), padding = 24.dp) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    uiState.errorMessage?.let { CrushError(message = it, onDismiss = viewModel::dismissError) }

                    CrushPasswordField(
                        value = uiState.newPasswordInput,
                        onValueChange = viewModel::onNewPasswordChanged,
                        label = "New Password",
                        placeholder = "Enter a new password",
                        leadingIcon = Icons.Default.Lock,
                        enabled = !uiState.isLoading,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Next
                        ),
                        testTag = "new_password_input"
                    )

                    CrushPasswordField(
                        value = uiState.confirmPasswordInput,
                        onValueChange = viewModel::onConfirmPasswordChanged,
                        label = "Confirm Password",
                        placeholder = "Re-enter the new password",
                        leadingIcon = Icons.Default.Lock,
                        enabled = !uiState.isLoading,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = { viewModel.submitNewPassword() }),
                        testTag = "confirm_new_password_input"
                    )

                    CrushButton(
                        text = "Reset Password",
                        onClick = viewModel::submitNewPassword,
                        enabled = !uiState.isLoading,
                        loading = uiState.isLoading,
                        testTag = "reset_password_button"
                    )
                }
            }
        }
    }
}
