/*
 * Renders the login form and turns its user actions into calls on LoginViewModel, redrawing from
 * the uiState flow that the view model exposes. Text edits go to onLoginInputChanged and
 * onPasswordInputChanged, and the Login button and the keyboard Done action both call login. Three
 * optional parts appear only while their state value is non-null: the error banner (errorMessage),
 * the info dialog (infoMessage) and a one-shot navigation (destinationRoute). A navigation hands
 * the route to onNavigateToDestination and then calls resetDestination. The isLoading flag
 * disables the inputs, the links and the button together.
 */
package com.example.feature.auth

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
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
import com.example.ui.theme.CrushGradients
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushTextSecondaryLight
import com.example.ui.theme.CrushWhite

// ─── LOGIN SCREEN ─────────────────────────────────────────────────────────────

/**
 * Login screen with Username/Email and Password input.
 *
 * @param viewModel Source of the login UI state and actions.
 * @param onNavigateToDestination Called with the destination route to navigate to.
 * @param onNavigateToRegister Called when the user taps "Create Account".
 * @param onNavigateToForgotPassword Called when the user taps "Forgot Password?".
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onNavigateToDestination: (String) -> Unit,
    onNavigateToRegister: () -> Unit = {},
    onNavigateToForgotPassword: () -> Unit = {}
) {
    // Collecting the StateFlow as Compose state makes every later read of uiState recompose this
    // screen when the view model emits a new state.
    val uiState by viewModel.uiState.collectAsState()
    // Read once here so the button and the keyboard Done action share the same focus manager when
    // they clear focus before logging in.
    val focusManager = LocalFocusManager.current
    // Remembered so the same host state survives recompositions; the SnackbarHost placed at the
    // bottom of the outer Box reads from it.
    val snackbarHostState = remember { SnackbarHostState() }
    // Remembered scroll position for the content column, so the form can scroll when the keyboard
    // or a short screen leaves less height than the content needs.
    val scrollState = androidx.compose.foundation.rememberScrollState()

    // Watch for destination routing to trigger the navigation callback
    LaunchedEffect(uiState.destinationRoute) {
        // The let block runs only for a non-null route. Because the effect is keyed on
        // destinationRoute, it restarts whenever the route changes, for example from null to a
        // route, but not when the same value is emitted again.
        uiState.destinationRoute?.let { route ->
            onNavigateToDestination(route)
            // Called after the callback so that the view model can clear the route. A route left
            // set would be picked up again by a fresh composition of this screen and trigger the
            // same navigation a second time.
            viewModel.resetDestination()
        }
    }

    // Surface an informational dialog while an info message is set
    uiState.infoMessage?.let { info ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissInfoMessage() },
            confirmButton = {
                TextButton(onClick = { viewModel.dismissInfoMessage() }) {
                    // The OK button and an outside dismiss both call dismissInfoMessage. The
                    // dialog closes only when the next state arrives with infoMessage null, not
                    // when it is tapped.
                    Text("OK")
                }
            },
            title = { Text("Info") },
            text = { Text(info, color = CrushDark, style = MaterialTheme.typography.bodyMedium) },
            shape = RoundedCornerShape(20.dp),
            containerColor = CrushWhite
        )
    }

    // The gradient background comes before safeDrawingPadding, so it fills behind the system bars
    // while the content is inset from them. imePadding then keeps the content above the on-screen
    // keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CrushGradients.subtleBlush)
            .safeDrawingPadding()
            .imePadding()
            .testTag("login_screen"),
        contentAlignment = Alignment.Center
    ) {
        // Screen content column
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp, vertical = 16.dp)
                .widthIn(max = 520.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Upper group of the SpaceBetween column, holding the logo, the headings and the form
            // card. The Create Account group below it is the other child.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Top gap above the logo inside the upper group.
                Spacer(Modifier.height(24.dp))

                // The logo is drawn without its tagline, because the heading and subheading below
                // take that role on this screen.
                CrushLogo(
                    size = 52.dp,
                    textSize = 34.sp,
                    showTagline = false
                )

                // Gap between the logo and the heading.
                Spacer(Modifier.height(28.dp))

                // ── Heading ────────────────────────────────────────────────────────
                Text(
                    text = "Welcome back",
                    color = CrushDark,
                    style = MaterialTheme.typography.headlineLarge
                )

                // Small gap that keeps the heading and subheading close together.
                Spacer(Modifier.height(6.dp))

                // Subheading in the secondary text color, under the main heading.
                Text(
                    text = "College life starts here.",
                    color = CrushTextSecondaryLight,
                    style = MaterialTheme.typography.bodyMedium
                )

                // Gap between the subheading and the form card.
                Spacer(Modifier.height(28.dp))

                // ── Form card ──────────────────────────────────────────────────────
                CrushCard(
                    modifier = Modifier.fillMaxWidth(),
                    padding = 24.dp
                ) {
                    // Children are spaced 16dp apart by spacedBy, so the error banner adds one
                    // more gap only while errorMessage is set. With ImeAction.Next on the login
                    // field and no keyboardActions given to it, pressing Next falls to the default
                    // focus move toward the password field.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Error banner
                        uiState.errorMessage?.let { error ->
                            CrushError(
                                message = error,
                                onDismiss = null
                            )
                        }

                        // Username/Email input field
                        CrushTextField(
                            value = uiState.loginInput,
                            onValueChange = { viewModel.onLoginInputChanged(it) },
                            label = "Email or Username",
                            placeholder = "e.g. alex@college.edu or alex_99",
                            leadingIcon = Icons.Default.Person,
                            enabled = !uiState.isLoading,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Email,
                                imeAction = ImeAction.Next
                            ),
                            textTestTag = "username_input"
                        )

                        // Password input field
                        CrushPasswordField(
                            value = uiState.passwordInput,
                            onValueChange = { viewModel.onPasswordInputChanged(it) },
                            label = "Password",
                            placeholder = "Enter your password",
                            leadingIcon = Icons.Default.Lock,
                            enabled = !uiState.isLoading,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(
                                onDone = {
                                    focusManager.clearFocus()
                                    viewModel.login()
                                }
                            ),
                            textTestTag = "password_input"
                        )

                        // Forgot password link aligned to right
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.CenterEnd
                        ) {
                            // The right-aligned link is made clickable only while not loading. The
                            // extra padding is applied after clickable, so it widens the visible
                            // text area.
                            Text(
                                text = "Forgot Password?",
                                style = MaterialTheme.typography.labelMedium.copy(
                                    color = CrushPink,
                                    fontWeight = FontWeight.SemiBold
                                ),
                                modifier = Modifier
                                    .clickable(enabled = !uiState.isLoading) {
                                        // The navigation callback runs first, and the view model
                                        // is told about the tap afterwards, in that order.
                                        onNavigateToForgotPassword()
                                        // Called after navigation has been requested, so anything
                                        // the view model does here follows the screen change
                                        // rather than coming before it.
                                        viewModel.onForgotPasswordClicked()
                                    }
                                    .padding(horizontal = 2.dp, vertical = 4.dp)
                                    .testTag("forgot_password_button")
                            )
                        }

                        // Extra 4dp added on top of the column's 16dp spacing, giving 20dp above
                        // the button.
                        Spacer(Modifier.height(4.dp))

                        // Clears focus first so the keyboard hides and no field keeps focus while
                        // the request runs, then calls login. This matches the password field's
                        // onDone action, so both ways of submitting behave the same. The loading
                        // flag is passed twice: inverted as isEnabled, and as it stands as
                        // isLoading.
                        CrushButton(
                            text = "Login",
                            onClick = {
                                focusManager.clearFocus()
                                viewModel.login()
                            },
                            isEnabled = !uiState.isLoading,
                            isLoading = uiState.isLoading,
                            textTestTag = "login_button"
                        )
                    }
                }
            }

            // ── Bottom "Create Account" link ──────────────────────────────────────
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 24.dp)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Keeps the prompt and the link on one centered line, with the link text taking
                // the only click target.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The trailing space in this string separates it from the link text that
                    // follows in the same row.
                    Text(
                        text = "Don't have an account? ",
                        color = CrushTextSecondaryLight,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Disabled while loading like the other controls, so no one can leave for
                    // registration during a login request.
                    Text(
                        text = "Create Account",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = CrushPink,
                            fontWeight = FontWeight.Bold
                        ),
                        modifier = Modifier
                            .clickable(enabled = !uiState.isLoading) { onNavigateToRegister() }
                            .testTag("create_account_button")
                    )
                }

                // Gap between the account prompt row and the footer line.
                Spacer(Modifier.height(12.dp))

                // Uses a literal color value instead of a theme token, unlike the other texts on
                // this screen.
                Text(
                    text = "CRUSH • Verified College Network",
                    color = Color(0xFFAEA3B2),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // Snackbar placement
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}
