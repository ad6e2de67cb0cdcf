package com.example.feature.profile.publicprofile

// Match celebration "view match" action. The match id is read before the celebration is
// dismissed, then the caller navigates to that match.
private fun onMatchCelebrationViewMatch(
    celebration: MatchCelebrationState,
    viewModel: PublicProfileViewModel,
    onNavigateToMatch: (matchId: Long) -> Unit,
) {
    val matchId = celebration.matchId
    viewModel.dismissMatchCelebration()
    // Navigation runs after dismissal and receives only the Long id, not the celebration state
    // object.
    onNavigateToMatch(matchId)
}

// Match celebration dismiss action.
private fun onMatchCelebrationDismiss(viewModel: PublicProfileViewModel) {
    viewModel.dismissMatchCelebration()
}
