package com.example.feature.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.core.navigation.CrushDestinations
import com.example.data.model.LoginResult
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import com.example.data.repository.loginFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class LoginUiState(
    val loginInput: String = "",
    val passwordInput: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
    val destinationRoute: String? = null
)

/**
 * Signs in with an email or username, then asks the server for the onboarding status and
 * publishes the route for its next step through destinationRoute.
 */
class LoginViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository = AuthRepository.getInstance(application)

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun onLoginInputChanged(value: String) {
        _uiState.update { it.copy(loginInput = value, errorMessage = null) }
    }

    fun onPasswordInputChanged(value: String) {
        _uiState.update { it.copy(passwordInput = value, errorMessage = null) }
    }

    fun login() {
        val current = _uiState.value
        if (current.isLoading) return

        viewModelScope.launch {
            // loginFlow rejects blank input itself, so empty fields end in an Error here.
            flow<NetworkResult<LoginResult>> {
                loginFlow(authRepository, current.loginInput, current.passwordInput)
            }.flowOn(Dispatchers.IO).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    }
                    is NetworkResult.Success -> {
                        // isLoading stays set until the status lookup below finishes.
                        fetchProfileStatusAndNavigate()
                    }
                    is NetworkResult.Error -> {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = result.userMessage.ifBlank { "Unable to sign in. Please try again." }
                            )
                        }
                    }
                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    private fun fetchProfileStatusAndNavigate() {
        viewModelScope.launch {
            authRepository.getProfileStatus().collect { statusResult ->
                when (statusResult) {
                    is NetworkResult.Loading -> Unit
                    is NetworkResult.Success -> {
                        val destination = CrushDestinations.routeForNextStep(statusResult.data.nextStep)
                        // The password is cleared once the user is signed in.
                        _uiState.update {
                            it.copy(isLoading = false, passwordInput = "", destinationRoute = destination)
                        }
                    }
                    is NetworkResult.Error -> {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = statusResult.userMessage.ifBlank { "Unable to verify onboarding status." }
                            )
                        }
                    }
                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    /**
     * Navigation to the forgot-password screen is done by the screen itself, so this only clears
     * the login error.
     */
    fun onForgotPasswordClicked() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun resetDestination() {
        _uiState.update { it.copy(destinationRoute = null) }
    }

    fun dismissInfoMessage() {
        _uiState.update { it.copy(infoMessage = null) }
    }
}
