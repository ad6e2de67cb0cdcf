/*
 * Renders the sign-up form and sends each edit to the view model, drawing every field value,
 * error, and the loading flag from the view model's uiState flow. The only state the screen holds
 * itself is the scroll position. Each keystroke calls an onXChanged method, and the screen redraws
 * from the next state the view model emits. The birth date comes from a platform DatePickerDialog
 * bounded to between 18 and 100 years ago, and its 1-based month result goes to
 * onDateOfBirthSelected. Continue calls submitRegistration; when the state later carries a
 * registerResult, an effect passes the email and resend delay to the OTP callback and then calls
 * resetSuccessEvent.
 */
package com.example.feature.auth.register

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.CrushButton
import com.example.ui.components.CrushCard
import com.example.ui.components.CrushError
import com.example.ui.components.CrushLogo
import com.example.ui.components.CrushPasswordField
import com.example.ui.components.CrushTextField
import com.example.ui.theme.CrushDark
import com.example.ui.theme.CrushErrorColor
import com.example.ui.theme.CrushGradients
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushTextSecondaryLight
import com.example.ui.theme.CrushWhite
import java.util.Calendar

/**
 * Stateless entry point for the registration form. The caller supplies the view model and two
 * navigation callbacks. onNavigateToOtpVerify receives the email to verify and the number of
 * seconds before a resend is offered.
 */
@Composable
fun RegistrationScreen(
    viewModel: RegistrationViewModel,
    onNavigateToLogin: () -> Unit,
    onNavigateToOtpVerify: (email: String, resendIn: Int) -> Unit
) {
    // Collecting the flow as Compose state makes every new uiState emission recompose the screen.
    // All reads of state below therefore see the latest snapshot, so nothing here caches field
    // values.
    val state by viewModel.uiState.collectAsState()
    // The DatePickerDialog built in showDatePicker needs an Android Context to show a window. The
    // composition-local context is captured here, outside the click lambda that uses it.
    val context = LocalContext.current
    // Remembered so that recompositions during typing keep the current scroll offset instead of
    // jumping back to the top.
    val scrollState = rememberScrollState()

    // Navigate to OTP verification once registration succeeds
    LaunchedEffect(state.registerResult) {
        // The block runs only when registerResult is non-null. An effect keyed on a null value
        // does nothing, so clearing the result later does not navigate again.
        state.registerResult?.let { result ->
            val emailToForward = result.email ?: state.email
            // Falls back to a 60-second resend delay when the result leaves resendAvailableIn
            // null. For example, a result with resendAvailableIn = null forwards 60, while one
            // with 30 forwards 30.
            val resendIn = result.resendAvailableIn ?: 60
            // Navigation happens before resetSuccessEvent. The email and delay have already been
            // read into locals, so the call does not depend on the state that the reset may
            // change.
            onNavigateToOtpVerify(emailToForward, resendIn)
            // Called after every navigation so the view model can consume the one-shot success
            // result. The effect restarts only when registerResult changes, because that value is
            // its key.
            viewModel.resetSuccessEvent()
        }
    }

    // Opens a DatePickerDialog limited to birth dates between 18 and 100 years ago
    fun showDatePicker() {
        // Latest allowed birth date: 18 years ago from today
        val limitCalendar = Calendar.getInstance()
        // Calendar.add shifts only the year and keeps today's month, day, and time of day. The
        // resulting instant is both the dialog's starting selection and its upper bound.
        limitCalendar.add(Calendar.YEAR, -18)

        // Earliest allowed birth date: 100 years ago
        val minCalendar = Calendar.getInstance()
        // The limits are computed on each tap rather than once at composition. A dialog opened
        // later therefore uses that moment's date.
        minCalendar.add(Calendar.YEAR, -100)

        // The initial year, month, and day come from limitCalendar, so the dialog opens on the
        // latest allowed birth date. Calendar.MONTH is 0-based, matching the month argument
        // DatePickerDialog expects, so it is passed without adjustment; January is 0 in both.
        val dpd = DatePickerDialog(
            context,
            { _, y, m, d ->
                // DatePicker months are 0-based
                viewModel.onDateOfBirthSelected(y, m + 1, d)
            },
            limitCalendar.get(Calendar.YEAR),
            limitCalendar.get(Calendar.MONTH),
            limitCalendar.get(Calendar.DAY_OF_MONTH)
        )
        // The bounds are set on the dialog's DatePicker after construction and before show().
        // Without maxDate a user could pick a date younger than 18. The view model still receives
        // whatever the picker reports.
        dpd.datePicker.maxDate = limitCalendar.timeInMillis
        // The lower bound stops the picker from scrolling earlier than 100 years ago.
        dpd.datePicker.minDate = minCalendar.timeInMillis
        // Each tap builds and shows a new dialog. The click handler is disabled while loading, so
        // no new dialog opens during a submission.
        dpd.show()
    }

    // The background modifier comes before safeDrawingPadding, so the gradient fills the whole
    // screen, including the system bar areas. Only the content is inset.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CrushGradients.subtleBlush)
            .safeDrawingPadding()
            .imePadding() // Keep content above the on-screen keyboard
            .testTag("registration_screen"),
        contentAlignment = Alignment.Center
    ) {
        // verticalScroll is applied before padding, so the 24dp and 12dp padding scrolls with the
        // content. A tall form on a short screen stays reachable while the keyboard is open.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp, vertical = 12.dp)
                .widthIn(max = 520.dp), // Limit panel width on wide screens
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Header navigation & logo branding
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The back arrow does no clean-up of its own. Any form state left behind depends
                // on how the caller handles onNavigateToLogin.
                IconButton(
                    onClick = onNavigateToLogin,
                    modifier = Modifier.testTag("register_back_button")
                ) {
                    // The "Back" content description gives screen readers a label for this
                    // icon-only button.
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = CrushDark)
                }

                // Center CRUSH branding
                CrushLogo(Modifier, 36.dp, 22.sp, false)

                Spacer(Modifier.width(48.dp)) // Balances the back button width
            }

            // Together with the spacers below, this sets the vertical rhythm: 12dp under the
            // header, 4dp between title and subtitle, and 20dp before the card.
            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = "Join CRUSH",
                style = MaterialTheme.typography.headlineLarge,
                color = CrushDark
            )

            Spacer(modifier = Modifier.height(4.dp))

            Text(
                text = "The verified social network for college students (18+)",
                style = MaterialTheme.typography.bodyMedium,
                color = CrushTextSecondaryLight
            )

            Spacer(modifier = Modifier.height(20.dp))

            // Main registration panel card
            com.example.ui.components.CrushCard(
                modifier = Modifier.fillMaxWidth(),
                padding = 24.dp
            ) {
                // spacedBy places 14dp between every child that is actually emitted. The error
                // banner only adds a gap when generalError is non-null, so the first field sits at
                // the top when there is no error.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // General error banner
                    state.generalError?.let { msg ->
                        com.example.ui.components.CrushError(msg, Modifier, null)
                    }

                    // 1. Full name
                    CrushTextField(
                        value = state.name,
                        onValueChange = { viewModel.onNameChanged(it) },
                        label = "Full Name",
                        placeholder = "e.g. Alex Morgan",
                        leadingIcon = Icons.Default.Person,
                        error = state.nameError,
                        enabled = !state.isLoading,
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words,
                            imeAction = ImeAction.Next
                        ),
                        testTag = "register_name_input"
                    )

                    // 2. Username
                    CrushTextField(
                        value = state.username,
                        onValueChange = { viewModel.onUsernameChanged(it) },
                        label = "Username",
                        placeholder = "e.g. alex_99",
                        leadingIcon = Icons.Default.AlternateEmail,
                        error = state.usernameError,
                        enabled = !state.isLoading,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Next
                        ),
                        testTag = "register_username_input"
                    )

                    // 3. Email
                    CrushTextField(
                        value = state.email,
                        onValueChange = { viewModel.onEmailChanged(it) },
                        label = "Personal Email",
                        placeholder = "e.g. alex@gmail.com",
                        leadingIcon = Icons.Default.Email,
                        error = state.emailError,
                        enabled = !state.isLoading,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next
                        ),
                        testTag = "register_email_input"
                    )

                    // 4. Date of birth field opening a DatePickerDialog
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The label turns to the error color whenever dobError is set. This
                        // mirrors the error styling the other fields get through their error
                        // parameter.
                        Text(
                            text = "Date of Birth (Must be 18+)",
                            style = MaterialTheme.typography.labelMedium.copy(
                                color = if (state.dobError != null) CrushErrorColor else CrushDark,
                                fontWeight = FontWeight.SemiBold
                            ),
                            modifier = Modifier.padding(start = 6.dp, bottom = 6.dp)
                        )

                        // Clickable date selector
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .background(CrushWhite)
                                .border(
                                    width = 1.dp,
                                    color = if (state.dobError != null) CrushErrorColor else Color(0xFFE8DCE8),
                                    shape = RoundedCornerShape(20.dp)
                                )
                                .clickable(enabled = !state.isLoading) {
                                    // The dialog result reaches the view model through
                                    // onDateOfBirthSelected. This composable shows the chosen date
                                    // only after the view model emits it back in the state.
                                    showDatePicker()
                                }
                                .padding(horizontal = 16.dp)
                                .testTag("register_dob_picker"),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The row holds a fixed 20dp icon, a 12dp gap, and the date text. The
                            // Box above centers it vertically within its 56dp height.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // The tint depends on state.dateOfBirth, while the text next to it
                                // depends on state.selectedDateText. The icon and the label each
                                // follow their own state field.
                                Icon(
                                    imageVector = Icons.Default.CalendarMonth,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = if (state.dateOfBirth.isNotBlank()) CrushPink else Color(0xFF9E92A2)
                                )
                                Spacer(Modifier.width(12.dp))
                                // Shows the placeholder prompt in a lighter color until
                                // selectedDateText is non-blank. After that it shows the formatted
                                // text the view model supplies.
                                Text(
                                    text = if (state.selectedDateText.isNotBlank()) state.selectedDateText else "Select your birth date",
                                    fontSize = 15.sp,
                                    color = if (state.selectedDateText.isNotBlank()) CrushDark else Color(0xFFAEA3B2)
                                )
                            }
                        }

                        // The birth date selector is a plain Box rather than a CrushTextField, so
                        // its error message is drawn here, beneath it, with matching 8dp start
                        // padding.
                        if (state.dobError != null) {
                            Text(
                                text = state.dobError ?: "",
                                color = CrushErrorColor,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(start = 8.dp, top = 4.dp)
                            )
                        }
                    }

                    // 5. Password
                    CrushPasswordField(
                        value = state.password,
                        onValueChange = { viewModel.onPasswordChanged(it) },
                        label = "Password (min 8 characters)",
                        placeholder = "Create a strong password",
                        leadingIcon = Icons.Default.Lock,
                        error = state.passwordError,
                        enabled = !state.isLoading,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Next
                        ),
                        testTag = "register_password_input"
                    )

                    // 6. Password confirmation
                    CrushPasswordField(
                        value = state.confirmPassword,
                        onValueChange = { viewModel.onConfirmPasswordChanged(it) },
                        label = "Confirm Password",
                        placeholder = "Re-enter your password",
                        leadingIcon = Icons.Default.Lock,
                        error = state.confirmPasswordError,
                        enabled = !state.isLoading,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done
                        ),
                        testTag = "register_confirm_password_input"
                    )

                    // This 6dp spacer adds to the column's 14dp spacedBy gap. The result is a 20dp
                    // gap between the confirm-password field and the button.
                    Spacer(modifier = Modifier.height(6.dp))

                    // Submit button
                    CrushButton(
                        text = "Continue",
                        onClick = {
                            viewModel.submitRegistration()
                        },
                        enabled = !state.isLoading,
                        loading = state.isLoading,
                        testTag = "register_submit_button"
                    )
                }
            }

            // This 16dp spacer separates the card from the login prompt. The prompt row also
            // applies navigationBarsPadding, so the link stays clear of the navigation bar when
            // the form is scrolled to the end.
            Spacer(modifier = Modifier.height(16.dp))

            // Link back to login
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp)
                    .navigationBarsPadding(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // The prompt and the link are two separate Text elements, so only the "Log In"
                // part responds to taps.
                Text(
                    text = "Already have an account? ",
                    style = MaterialTheme.typography.bodyMedium,
                    color = CrushTextSecondaryLight
                )

                // This link and the back arrow call the same onNavigateToLogin callback.
                Text(
                    text = "Log In",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = CrushPink,
                        fontWeight = FontWeight.Bold
                    ),
                    modifier = Modifier
                        .clickable(onClick = onNavigateToLogin)
                        .testTag("register_login_link")
                )
            }
        }
    }
}
