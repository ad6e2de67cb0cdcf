/*
 * Renders the two-step college email verification flow as a Compose screen driven by the view
 * model's uiState. While uiState.isOtpSent is false the card collects the college email and asks
 * the view model to send a code. Once it is true the same card switches to a 6-digit code entry
 * with resend and change-email options. The typed code lives only in this composable's remembered
 * state, so every path back to the email step clears it before calling onChangeEmailClicked. Busy
 * flags in the state (isSendingOtp, isVerifyingOtp) disable the inputs and buttons that would
 * start overlapping requests.
 */
package com.example.feature.college.verify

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.VerifiedUser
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushCard
import com.example.ui.components.CrushError
import com.example.ui.components.CrushOtpInput
import com.example.ui.components.CrushTextField
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight

/**
 * Stateless apart from the local code value. All other state comes from the view model, and every
 * user action is forwarded to it. onVerificationComplete is never called here directly. It is
 * passed into verifyOtp, so the view model decides when verification counts as done.
 * onNavigateBack defaults to a no-op.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollegeVerificationScreen(
    viewModel: CollegeVerificationViewModel,
    onVerificationComplete: () -> Unit,
    onNavigateBack: () -> Unit = {}
) {
    // collectAsState recomposes the screen on every new uiState emission. Because uiState is a
    // delegated local, nullable fields read through it cannot be smart-cast, which is why later
    // reads add ?: fallbacks.
    val uiState by viewModel.uiState.collectAsState()
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    // Kept here rather than in the view model, so the view model never sees partial codes. It
    // receives only complete ones through verifyOtp. The screen must reset this value itself
    // whenever it leaves the code step.
    var otpValue by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("College Verification") },
                navigationIcon = {
                    if (uiState.isOtpSent) {
                        // The back arrow appears only on the code step. It mirrors the "Wrong
                        // email? Change it" button: it clears the local code first, so stale
                        // digits don't reappear if a new code is requested later.
                        IconButton(
                            onClick = {
                                otpValue = ""
                                viewModel.onChangeEmailClicked()
                            }
                        ) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    }
                },
                actions = {
                    IconButton(
                        onClick = onNavigateBack,
                        modifier = Modifier.testTag("college_verify_logout_button")
                    ) {
                        // The icon is labelled Logout, but the button simply invokes
                        // onNavigateBack. With the default argument, tapping it does nothing.
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Logout")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        },
        containerColor = Color(0xFFFCF9FC)
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .imePadding()
                .testTag("college_verification_screen"),
            contentAlignment = Alignment.TopCenter
        ) {
            // The modifiers combine so long content scrolls under imePadding. Content is capped at
            // 520dp on wide screens, and the parent Box's TopCenter alignment centres the capped
            // column horizontally.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 24.dp, vertical = 12.dp)
                    .widthIn(max = 520.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // College icon pill
                Surface(
                    modifier = Modifier.size(68.dp),
                    shape = CircleShape,
                    color = crushPink.copy(alpha = 0.10f)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The header icon, title and subtitle all branch on isOtpSent, so the
                        // whole header switches in the same recomposition as the card body.
                        Icon(
                            imageVector = if (uiState.isOtpSent) Icons.Default.MarkEmailRead else Icons.Default.VerifiedUser,
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = crushPink
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))

                Text(
                    text = if (uiState.isOtpSent) "Enter Verification Code" else "Verify your college",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    color = crushDark,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(6.dp))

                // On the code step, the subtitle shows uiState.collegeEmail, so the address the
                // code was sent to stays visible while the user types.
                Text(
                    text = if (uiState.isOtpSent) {
                        "We sent a 6-digit code to ${uiState.collegeEmail}"
                    } else {
                        "Use your official college email for student verification."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = crushTextSecondaryLight,
                    textAlign = TextAlign.Center
                )

                // Selected college pill
                if (uiState.selectedCollege != null) {
                    // The college pill is shown only when a college has been selected. Both the
                    // spacer and the surface sit inside the condition, so no gap is left when it
                    // is absent.
                    Spacer(Modifier.height(16.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFFF4EEF7)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(
                                imageVector = Icons.Default.School,
                                contentDescription = null,
                                tint = crushPink,
                                modifier = Modifier.size(20.dp)
                            )
                            Spacer(Modifier.width(10.dp))
                            // The ?: "" fallback only satisfies the compiler: the enclosing null
                            // check cannot smart-cast through the delegated uiState.
                            Text(
                                text = uiState.selectedCollege?.name ?: "",
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold,
                                color = crushDark
                            )
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))

                // Form card
                CrushCard(
                    modifier = Modifier.fillMaxWidth(),
                    padding = 24.dp
                ) {
                    // spacedBy(16.dp) spaces every child of the card, including the optional error
                    // banner, so no extra spacers are needed between them.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        if (uiState.errorMessage != null) {
                            // As above, ?: "" is required because errorMessage cannot be
                            // smart-cast after its null check.
                            CrushError(uiState.errorMessage ?: "")
                        }

                        // Step 1 remains visible until the view model sets isOtpSent. Sending
                        // alone does not switch steps; it only shows the loading state.
                        if (!uiState.isOtpSent) {
                            // Step 1: College email
                            CrushTextField(
                                value = uiState.collegeEmail,
                                onValueChange = { viewModel.onCollegeEmailChanged(it) },
                                label = "Official College Email",
                                placeholder = "e.g. student@college.edu",
                                leadingIcon = Icons.Default.Email,
                                enabled = !uiState.isSendingOtp,
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Email,
                                    imeAction = ImeAction.Done
                                ),
                                keyboardActions = KeyboardActions(
                                    onDone = {
                                        focusManager.clearFocus()
                                        viewModel.sendVerificationOtp()
                                    }
                                ),
                                testTag = "college_email_input"
                            )

                            Column(
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = "Use the email provided by your college.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = crushTextSecondaryLight
                                )
                                // The domain comes from the selected college. Blank or missing
                                // domains hide the hint entirely.
                                val requiredDomain = uiState.selectedCollege?.emailDomain
                                if (!requiredDomain.isNullOrBlank()) {
                                    // removePrefix normalises the stored form: both "college.edu"
                                    // and "@college.edu" are displayed as "@college.edu".
                                    Text(
                                        text = "Required domain: @${requiredDomain.removePrefix("@")}",
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.Bold,
                                        color = crushPink
                                    )
                                }
                            }

                            Spacer(Modifier.height(4.dp))

                            // Focus is cleared before sending so the keyboard closes. The button
                            // is enabled only when not already sending and the email is non-blank.
                            // The keyboard Done action above calls sendVerificationOtp without the
                            // non-blank condition.
                            CrushButton(
                                text = "Send Verification Code",
                                onClick = {
                                    focusManager.clearFocus()
                                    viewModel.sendVerificationOtp()
                                },
                                enabled = !uiState.isSendingOtp && uiState.collegeEmail.isNotBlank(),
                                loading = uiState.isSendingOtp,
                                testTag = "send_college_otp_button"
                            )
                        } else {
                            // Step 2: OTP entry
                            Text(
                                text = "6-Digit College Code",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold,
                                color = crushDark
                            )

                            // Every change clears any existing error, so the red isError styling
                            // disappears as soon as the user edits the code. The input is disabled
                            // during verification, which stops further edits from triggering a
                            // second submission.
                            CrushOtpInput(
                                value = otpValue,
                                onValueChange = { newOtp ->
                                    otpValue = newOtp
                                    viewModel.clearError()
                                    // Auto-submit when 6 digits are entered
                                    if (newOtp.length == 6) {
                                        // Auto-submit fires when the new value's length is exactly
                                        // 6. For example, typing the sixth digit of "123456" calls
                                        // verifyOtp("123456", …) at once. Deleting back to 5 and
                                        // retyping would submit again.
                                        focusManager.clearFocus()
                                        viewModel.verifyOtp(newOtp, onVerificationComplete)
                                    }
                                },
                                modifier = Modifier.testTag("college_otp_input"),
                                isError = uiState.errorMessage != null,
                                enabled = !uiState.isVerifyingOtp
                            )

                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // While resendCountdown is above zero, a plain text countdown
                                // replaces the resend button. For example, a value of 30 shows
                                // "Resend code in 30s", and the button returns only once the view
                                // model brings the value to 0.
                                if (uiState.resendCountdown > 0) {
                                    Text(
                                        text = "Resend code in ${uiState.resendCountdown}s",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = Color(0xFFA098A6),
                                        modifier = Modifier.padding(vertical = 4.dp)
                                    )
                                } else {
                                    // Resend is blocked while a send or a verify is in flight, so
                                    // the two requests cannot overlap from this button.
                                    TextButton(
                                        onClick = { viewModel.resendVerificationOtp() },
                                        enabled = !uiState.isSendingOtp && !uiState.isVerifyingOtp,
                                        modifier = Modifier.testTag("resend_college_otp_button")
                                    ) {
                                        Text(
                                            "Didn't receive code? Resend",
                                            fontWeight = FontWeight.SemiBold,
                                            color = crushPink
                                        )
                                    }
                                }

                                // Returns to the email step. This is disabled during verification
                                // so the step cannot change while a verify call is running.
                                TextButton(
                                    onClick = {
                                        otpValue = ""
                                        viewModel.onChangeEmailClicked()
                                    },
                                    enabled = !uiState.isVerifyingOtp
                                ) {
                                    Text(
                                        "Wrong email? Change it",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = crushTextSecondaryLight
                                    )
                                }
                            }

                            Spacer(Modifier.height(4.dp))

                            // This manual path uses the same verifyOtp call as auto-submit. It is
                            // enabled only for a full 6-character code and no verification in
                            // progress, so it mainly serves retries after a failed auto-submit.
                            CrushButton(
                                text = "Verify College",
                                onClick = {
                                    focusManager.clearFocus()
                                    viewModel.verifyOtp(otpValue, onVerificationComplete)
                                },
                                enabled = !uiState.isVerifyingOtp && otpValue.length == 6,
                                loading = uiState.isVerifyingOtp,
                                testTag = "verify_college_otp_button"
                            )
                        }
                    }
                }

                // Bottom note
                Spacer(Modifier.height(24.dp))
                // A static footer that appears on both steps and reads no state.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFF4CAF50)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "CRUSH verifies student identity with official college emails",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFA098A6)
                    )
                }
            }
        }
    }
}
