/*
 * A process-wide holder shared by the story screens. launch stores the groups and start indices
 * that the viewer reads after navigation, and close resets them to empty and zero, so launch must
 * run before the viewer is opened. refreshEvents is a counter flow that sharing and deleting bump
 * so that story lists reload.
 */
package com.example.feature.story

import com.example.data.model.StoryUserGroup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the story groups for one viewer session, filled by the caller just before it navigates to
 * the viewer, since a list of groups cannot travel in a string route.
 */
object StorySessionState {
    var activeGroups: List<StoryUserGroup> = emptyList()
        private set
    var initialGroupIndex: Int = 0
        private set
    var initialStoryIndex: Int = 0
        private set

    private val _refreshEvents = MutableStateFlow(0)
    /** Changes each time stories were shared or deleted, so screens showing stories reload. */
    val refreshEvents: StateFlow<Int> = _refreshEvents.asStateFlow()

    /**
     * Reads and writes map straight onto the flow, so refreshTrigger++ emits the next number. A
     * StateFlow drops equal values, so writing the current number again notifies no one.
     */
    var refreshTrigger: Int
        get() = _refreshEvents.value
        set(value) {
            _refreshEvents.value = value
        }

    /**
     * The indices are stored as given and are not checked against the size of groups.
     */
    fun launch(groups: List<StoryUserGroup>, initialGroupIndex: Int = 0, initialStoryIndex: Int = 0) {
        activeGroups = groups
        this.initialGroupIndex = initialGroupIndex
        this.initialStoryIndex = initialStoryIndex
    }

    /**
     * Drops the list reference and sets both indices back to 0, the same values a fresh launch
     * with defaults would store.
     */
    fun close() {
        activeGroups = emptyList()
        initialGroupIndex = 0
        initialStoryIndex = 0
    }
}
