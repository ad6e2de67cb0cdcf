package com.example.feature.profile.publicprofile

/**
 * The mutual match shown after a secret crush comes back matched: the match to open, the other
 * user (target) and the viewer (sender).
 */
data class MatchCelebrationState(
    val matchId: Long,
    val targetUserId: Long,
    val targetName: String,
    val targetPhoto: String?,
    val senderName: String,
    val senderPhoto: String?
)
