/*
 * Drives PublicProfileViewModel directly, with no UI, while bob is signed in and views alice. The
 * view model is built with a SavedStateHandle carrying userId, and await repeatedly idles
 * Robolectric's main looper until uiState meets the condition. After each call, the tests compare
 * uiState with stub.world for following, blocking, reporting, and overlapping loads for different
 * users.
 */
package com.example.feature.profile.publicprofile

import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.core.security.SecureTokenStorage
import com.example.stub.StubBackend
import com.example.testing.seedPost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

/** The rules the public profile jobs rest on, through the view model against the stand-in backend. */
@RunWith(AndroidJUnit4::class)
class PublicProfileRulesTest {

    /**
     * Started when the instance is built and reset in viewAlice.
     */
    private val stub = StubBackend.start()
    private var alice = 0L
    private var bob = 0L
    private lateinit var vm: PublicProfileViewModel

    @Before
    fun viewAlice() {
        stub.reset()
        alice = stub.createUser("alice")
        bob = stub.createUser("bob")
        SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext()).saveToken(stub.signIn(bob))
        // The userId key carries alice. The profile appears without an explicit load, so
        // construction starts loading it.
        vm = PublicProfileViewModel(ApplicationProvider.getApplicationContext(), SavedStateHandle(mapOf("userId" to alice)))
        await { vm.uiState.value.profile != null }
    }

    /**
     * Polls with a 10-second deadline. Idling delivers main-looper tasks, and the short sleep lets
     * background work move on. On timeout, the failure message includes the current uiState.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; state: ${vm.uiState.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Null until a profile has loaded.
     */
    private fun followers() = vm.uiState.value.profile?.followersCount

    @Test
    fun followAndUnfollowMoveTheFollowerCount() {
        await { followers() == 0 }
        vm.toggleFollow()
        // The count reads 1 straight after toggleFollow, with no wait, so it rises before the
        // request finishes. The stub holds the follow only once the request has cleared.
        assertEquals(1, followers())
        await { !vm.uiState.value.isFollowInFlight }
        assertTrue((bob to alice) in stub.world.follows)
        vm.toggleFollow()
        await { !vm.uiState.value.isFollowInFlight }
        // The second toggle brings the count back to 0 and removes the pair from the stub.
        assertEquals(0, followers())
        assertFalse((bob to alice) in stub.world.follows)
    }

    @Test
    fun blockEndsTheFollowAndHidesTheProfile() {
        vm.toggleFollow()
        await { !vm.uiState.value.isFollowInFlight }
        vm.blockUser()
        await { vm.uiState.value.isBlocked && !vm.uiState.value.isBlockInFlight }
        // Blocking after a follow clears isFollowing in the state and empties the stub's follows.
        assertFalse(vm.uiState.value.profile!!.isFollowing)
        assertTrue(stub.world.follows.isEmpty())
        // Reloading alice once she is blocked yields no profile and the not-found message.
        vm.loadProfile(alice)
        await { !vm.uiState.value.isLoading }
        assertNull(vm.uiState.value.profile)
        assertEquals("Student profile not found.", vm.uiState.value.errorMessage)
    }

    @Test
    fun reportSendsTheReasonKeyAndASecondReportIsRefused() {
        vm.openReportDialog()
        // The empty description reaches the stub as null. The reason key is sent unchanged.
        vm.submitReport("fake_account", "")
        await { !vm.uiState.value.showReportDialog }
        val report = stub.world.reports.single()
        assertEquals("fake_account" to null, report.reason to report.description)

        vm.openReportDialog()
        vm.submitReport("spam", "again")
        await { !vm.uiState.value.isReportInFlight }
        // The refused second report keeps the dialog open and shows the refusal as a snackbar.
        assertTrue(vm.uiState.value.showReportDialog)
        assertEquals("You have already reported this user.", vm.uiState.value.snackbarMessage)
    }

    // A load for another user cancels the older one, so neither its late profile nor its late
    // posts land over the newer user's.
    @Test
    fun anOlderLoadsLateAnswersDoNotOverwriteTheNewerUser() {
        // carol has no posts, so only alice's seeded post can be in the list at the end.
        val post = stub.seedPost(alice, "Beach day")
        val carol = stub.createUser("carol")
        for (path in listOf("discover/list.php", "posts/feed.php")) {
            // On each pass, the stub parks the request for path at this latch.
            val gate = CountDownLatch(1)
            stub.hold = path to gate
            vm.loadProfile(carol)
            // carol's load is started, and the test waits until hold returns to null before
            // starting alice's load.
            await { stub.hold == null }
            vm.loadProfile(alice)
            await { vm.uiState.value.profile?.id == alice && !vm.uiState.value.isPostsLoading }
            // Opening the gate lets carol's late answer go out. About fifty idle-and-sleep passes
            // give it time to reach the view model.
            gate.countDown()
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            // The path is the failure message, so a failure names the request whose late answer
            // landed.
            assertEquals(path, alice to listOf(post), vm.uiState.value.profile?.id to vm.uiState.value.posts.map { it.id })
        }
    }
}
