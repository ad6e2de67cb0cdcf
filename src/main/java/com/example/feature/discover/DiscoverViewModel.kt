/*
 * Holds the Discover screen's state in one StateFlow and changes it only through copy-on-update.
 * At init, two coroutines start side by side: one loads the signed-in user and the other loads the
 * student feed. Either may finish first, so each removes the user's own entry from the list.
 * Follows and reports mark their ids as in flight, start a repository flow and settle the state
 * when a Success or Error arrives. The students and filteredStudents lists are always written
 * together. This keeps the visible search results in line with the full feed.
 */
package com.example.feature.discover

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import com.example.data.repository.DiscoverRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the Discover feed.
 *
 * Contract:
 *  - On init we fetch the current signed-in user via [AuthRepository] so we can
 *    filter them out of the student list.
 *  - Then we subscribe to [DiscoverRepository.getDiscoverStudents]; its
 *    NetworkResult drives the state.
 *  - Local search is purely in-memory.
 *  - "Follow" / "Report" are optimistic updates.
 */
class DiscoverViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Obtained through getInstance with the application, not created per ViewModel.
     */
    private val discoverRepository: DiscoverRepository =
        DiscoverRepository.getInstance(application)
    private val authRepository: AuthRepository =
        AuthRepository.getInstance(application)

    /**
     * Only this class writes the state; the UI reads the read-only view exposed below.
     */
    private val _uiState = MutableStateFlow(DiscoverUiState())
    val uiState: StateFlow<DiscoverUiState> = _uiState.asStateFlow()

    /**
     * The two calls are not ordered by completion. Each launches its own coroutine and neither
     * waits for the other.
     */
    init {
        loadCurrentUser()
        loadDiscoverFeed(isInitial = true)
    }

    // -------- Current user (for self-filtering) -----------------------------

    private fun loadCurrentUser() {
        viewModelScope.launch {
            // Each Success emission filters the user out again. This covers a feed that loaded
            // before currentUser was known, when the feed filter had no id to compare against.
            authRepository.getCurrentUser().collect { result ->
                if (result is NetworkResult.Success) {
                    val me = result.data
                    _uiState.update { state ->
                        val cleaned = state.students.filterNot { it.id == me.id }
                        state.copy(
                            currentUser = me,
                            students = cleaned,
                            filteredStudents = applyLocalFilter(cleaned, state.searchQuery)
                        )
                    }
                }
                // Other results are ignored.
            }
        }
    }

    // -------- Discover feed -------------------------------------------------

    /**
     * Loads (or refreshes) the discover feed.
     */
    fun loadDiscoverFeed(isInitial: Boolean = false) {
        // An initial load shows the full loading state, and later calls show the refresh
        // indicator. Both clear any earlier full-screen error before the request.
        if (isInitial) _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        else _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }

        viewModelScope.launch {
            // Each call starts a new collection, and the feed request asks for at most 50
            // students.
            discoverRepository.getDiscoverStudents(limit = 50).collect { result ->
                when (result) {
                    is NetworkResult.Loading, is NetworkResult.Idle -> {
                        // Nothing to do while the request is in progress.
                    }

                    is NetworkResult.Success -> {
                        // currentUser is read when the result arrives. If the user has not loaded
                        // yet, myId is null, nothing is removed here, and loadCurrentUser removes
                        // the entry later.
                        val myId = _uiState.value.currentUser?.id
                        val filteredFeed = result.data.students
                            .filterNot { myId != null && it.id == myId }
                        _uiState.update { state ->
                            state.copy(
                                isLoading = false,
                                isRefreshing = false,
                                students = filteredFeed,
                                filteredStudents = applyLocalFilter(
                                    filteredFeed,
                                    state.searchQuery
                                ),
                                errorMessage = null
                            )
                        }
                    }

                    is NetworkResult.Error -> {
                        // With an empty list, the full-screen error is set and snackbarMessage
                        // becomes null. With a list already shown, errorMessage becomes null and
                        // the message goes to the snackbar instead.
                        _uiState.update { state ->
                            state.copy(
                                isLoading = false,
                                isRefreshing = false,
                                // Full error only when nothing is shown yet;
                                // otherwise keep the list and use a snackbar.
                                errorMessage = if (state.students.isEmpty()) result.userMessage
                                               else null,
                                snackbarMessage = if (state.students.isNotEmpty()) result.userMessage
                                                  else null
                            )
                        }
                    }
                }
            }
        }
    }

    // -------- Search --------------------------------------------------------

    /**
     * Case-insensitive substring match across name / username / college / course / interests.
     * Recompute `filteredStudents` in lock-step with `students`.
     */
    fun onSearchQueryChanged(newQuery: String) {
        // The filter runs over the full students list, not the current filteredStudents. Narrowing
        // or widening a query therefore never loses entries.
        _uiState.update { state ->
            state.copy(
                searchQuery = newQuery,
                filteredStudents = applyLocalFilter(state.students, newQuery)
            )
        }
    }

    /**
     * Matches lowercase substrings. For example, the query "  CS " becomes "cs" and matches a
     * course of "CSE" or a college shortName of "NCS".
     */
    private fun applyLocalFilter(
        list: List<com.example.data.model.DiscoverStudent>,
        query: String
    ): List<com.example.data.model.DiscoverStudent> {
        // A blank or whitespace-only query returns the list unchanged.
        if (query.isBlank()) return list
        val q = query.trim().lowercase()
        // Null college or course fields count as no match, because the `== true` check treats null
        // as false.
        return list.filter { student ->
            student.name.lowercase().contains(q) ||
            student.username.lowercase().contains(q) ||
            student.college?.name?.lowercase()?.contains(q) == true ||
            student.college?.shortName?.lowercase()?.contains(q) == true ||
            student.college?.city?.lowercase()?.contains(q) == true ||
            student.course?.lowercase()?.contains(q) == true ||
            student.interests.any { it.lowercase().contains(q) }
        }
    }

    // -------- Follow toggle -------------------------------------------------

    fun toggleFollow(student: com.example.data.model.DiscoverStudent) {
        val id = student.id
        val current = _uiState.value
        // Blocks a second toggle for the same id until the first request settles. Without it, a
        // rollback could restore a stale value.
        if (id in current.inFlightFollowIds) return  // already in-flight

        // The starting value comes from the passed student, not from the current state. For
        // example, a student with isFollowing false gives nextFollowing true, which calls
        // followUser.
        val wasFollowing = student.isFollowing
        val nextFollowing = !wasFollowing

        // Optimistic UI update — flip locally first, reconcile on result.
        _uiState.update { state ->
            val flipped = state.students.map {
                // The same flip is applied by id in both lists, so a filtered row and its
                // full-list entry stay in agreement.
                if (it.id == id) it.copy(isFollowing = nextFollowing) else it
            }
            state.copy(
                students = flipped,
                filteredStudents = state.filteredStudents.map {
                    if (it.id == id) it.copy(isFollowing = nextFollowing) else it
                },
                inFlightFollowIds = state.inFlightFollowIds + id
            )
        }

        viewModelScope.launch {
            // The choice of follow or unfollow request follows the optimistic target value.
            val call = if (nextFollowing) discoverRepository.followUser(id)
                       else               discoverRepository.unfollowUser(id)
            call.collect { result ->
                when (result) {
                    is NetworkResult.Loading, is NetworkResult.Idle -> { /* hold */ }

                    is NetworkResult.Success -> {
                        // Keep the optimistic state; just clear the in-flight marker.
                        _uiState.update { state ->
                            state.copy(
                                inFlightFollowIds = state.inFlightFollowIds - id
                            )
                        }
                    }

                    is NetworkResult.Error -> {
                        // Rollback the optimistic flip.
                        _uiState.update { state ->
                            state.copy(
                                students = state.students.map {
                                    // Rollback writes wasFollowing back, not a second flip. For
                                    // example, a failed follow of a student who started at false
                                    // returns them to false.
                                    if (it.id == id) it.copy(isFollowing = wasFollowing) else it
                                },
                                filteredStudents = state.filteredStudents.map {
                                    if (it.id == id) it.copy(isFollowing = wasFollowing) else it
                                },
                                inFlightFollowIds = state.inFlightFollowIds - id,
                                snackbarMessage = result.userMessage
                            )
                        }
                    }
                }
            }
        }
    }

    // -------- Report --------------------------------------------------------

    fun openReportDialog(student: com.example.data.model.DiscoverStudent) {
        // Stores the student whose report dialog is open.
        _uiState.update { it.copy(reportingStudent = student) }
    }

    /**
     * Clearing the student closes the dialog without sending anything.
     */
    fun closeReportDialog() {
        _uiState.update { it.copy(reportingStudent = null) }
    }

    fun submitReport(userId: Long, reason: String, description: String?) {
        // userId is marked as in flight before the request starts.
        _uiState.update { it.copy(inFlightReportIds = it.inFlightReportIds + userId) }
        viewModelScope.launch {
            // The outcome of this report request decides whether the dialog closes.
            discoverRepository.reportUser(
                userId,
                reason,
                description
            ).collect { result ->
                when (result) {
                    is NetworkResult.Loading, is NetworkResult.Idle -> { /* hold */ }
                    is NetworkResult.Success -> _uiState.update { state ->
                        state.copy(
                            inFlightReportIds = state.inFlightReportIds - userId,
                            reportingStudent = null,
                            snackbarMessage = "Thank you. Your report has been submitted."
                        )
                    }
                    is NetworkResult.Error -> _uiState.update { state ->
                        state.copy(
                            inFlightReportIds = state.inFlightReportIds - userId,
                            snackbarMessage = result.userMessage
                        )
                    }
                }
            }
        }
    }

    /**
     * snackbarMessage stays set until this runs. The report, follow-rollback and feed-error paths
     * set it but never clear it themselves.
     */
    fun clearSnackbar() {
        _uiState.update { it.copy(snackbarMessage = null) }
    }
}
