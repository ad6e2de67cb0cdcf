package com.example.feature.main

import com.example.data.model.User

/**
 * State of the main shell: the selected tab, the signed-in user, and one notice for the snackbar.
 */
data class MainShellUiState(
    val currentTab: MainTab = MainTab.HOME,
    val isLoading: Boolean = false,
    val currentUser: User? = null,
    val errorMessage: String? = null,
    val noticeMessage: String? = null
)
