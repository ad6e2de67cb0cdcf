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
import androidx.compose.material.icons.filled.Person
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
import com.example.ui.components.CrushTextField
import com.example.ui.theme.CrushDark
import com.example.ui.theme.CrushGradients
import com.example.ui.theme.CrushTextSecondaryLight

/**
 * First step of the Forgot Password flow: asks for the email or username and sends the reset code
 * through [ForgotPasswordViewModel].
 */
@Composable
fun ForgotPasswordScreen(
    viewModel: ForgotPasswordViewModel = viewModel(),
    onCodeSent: () -> Unit,
    onBack: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    val scrollState = rememberScrollState()

    LaunchedEffect(uiState.navigateToRoute) {
        if (uiState.navigateToRoute == "forgot_password_verify") {
            onCodeSent()
            viewModel.resetDestination()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CrushGradients.subtleBlush)
            .safeDrawingPadding()
            .imePadding()
            .testTag("forgot_password_screen"),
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
                IconButton(onClick = onBack, modifier = Modifier.testTag("forgot_password_back_button")) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = CrushDark)
                }
                CrushLogo(size = 36.dp, fontSize = 22.sp)
                Spacer(Modifier.width(48.dp))
            }

            Spacer(Modifier.height(20.dp))
            Text(
                "Forgot your password?",
                style = MaterialTheme.typography.headlineLarge,
                color = CrushDark,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Enter your email or username and we will send a 6-digit code to your registered email.",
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

                    CrushTextField(
                        value = uiState.loginInput,
                        onValueChange = viewModel::onLoginInputChanged,
                        label = "Email or Username",
                        placeholder = "e.g. alex@college.edu or alex_99",
                        leadingIcon = Icons.Default.Person,
                        enabled = !uiState.isLoading,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = { viewModel.sendResetCode() }),
                        testTag = "recovery_login_input"
                    )

                    CrushButton(
                        text = "Send Code",
                        onClick = viewModel::sendResetCode,
                        enabled = !uiState.isLoading,
                        loading = uiState.isLoading,
                        testTag = "send_reset_code_button"
                    )
                }
            }
        }
    }
}
