/*
 * Checks repository behaviour in two settings. One is the stub backend with a saved token for a
 * freshly created user. The other is a Retrofit service on a MockWebServer that returns canned 200
 * bodies chosen by path. The cases are user flags read from the server, upload progress reaching
 * 1, success false inside a 200 reply becoming an Error, and a login reply without a token. Also
 * covered are a collector that stops at its first result, and JSON nulls plus an unreachable
 * server in the inbox.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.security.SecureTokenStorage
import com.example.data.model.NetworkResult
import com.example.data.model.User
import com.example.stub.StubBackend
import com.example.testing.TINY_PNG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.File

/** The slips mended in the data layer, each seen through the repository that had it. */
@RunWith(RobolectricTestRunner::class)
class MendedSlipsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var stub: StubBackend
    private lateinit var storage: SecureTokenStorage
    /**
     * A new server for every test instance, started only by tests that call serviceAnswering.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        stub = StubBackend.start()
        stub.reset()
        storage = SecureTokenStorage.getInstance(context)
        storage.clearToken()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Creates the user and saves a session token from the stub, so repositories taken from
     * getInstance(context) are already signed in.
     */
    private fun signIn(username: String, onboarded: Boolean = true) =
        stub.createUser(username, onboarded = onboarded).also { storage.saveToken(stub.signIn(it)) }

    @Test
    fun userFlagsFollowTheServerInsteadOfStayingTrue() = runBlocking {
        // The user is created not onboarded, which is why isProfileCompleted must come back false
        // below.
        signIn("dan", onboarded = false)
        val settings = SettingsRepository.getInstance(context)
        assertTrue(settings.toggleDiscoverability(false).toList().last() is NetworkResult.Success)
        val user = (settings.getCurrentUser().toList().last() as NetworkResult.Success<User>).data
        assertFalse(user.isDiscoverable)
        assertFalse(user.isProfileCompleted)
        assertTrue(user.isEmailVerified)
    }

    @Test
    fun photoUploadsReportProgressUpToDone() = runBlocking {
        signIn("eve")
        val repo = ProfileOnboardingRepository.getInstance(context)
        val profile = mutableListOf<Float>()
        val gallery = mutableListOf<Float>()
        // Every progress value is collected, but only the last is asserted: it must be exactly 1
        // when the upload finishes.
        assertTrue(repo.uploadProfilePhoto(ByteArray(20_000)) { profile += it }.toList().last() is NetworkResult.Success)
        assertTrue(repo.uploadGalleryPhoto(ByteArray(20_000)) { gallery += it }.toList().last() is NetworkResult.Success)
        assertEquals(1f, profile.last())
        assertEquals(1f, gallery.last())
    }

    /** A service on a MockWebServer answering 200 with these bodies by path: shapes the stub never sends. */
    private fun serviceAnswering(vararg bodies: Pair<String, String>): CrushApiService {
        server.dispatcher = object : Dispatcher() {
            // Paths not listed get a bare success reply, so other calls the repository makes along
            // the way still succeed.
            override fun dispatch(request: RecordedRequest) = MockResponse()
                .setBody(bodies.toMap()[request.requestUrl!!.encodedPath.removePrefix("/api/")] ?: """{"success":true}""")
        }
        server.start()
        // The app's own Moshi instance is used, so replies are parsed by the same adapters as in
        // the app.
        return Retrofit.Builder().baseUrl(server.url("/api/")).client(OkHttpClient())
            .addConverterFactory(MoshiConverterFactory.create(CrushApiClient.getMoshi())).build()
            .create(CrushApiService::class.java)
    }

    @Test
    fun successFalseOn200IsAnError() = runBlocking {
        val service = serviceAnswering(
            "follow/follow.php" to """{"success":false,"message":"You cannot follow this user."}""",
            "follow/unfollow.php" to """{"success":0,"message":"Not following."}""",
            "discover/list.php" to """{"success":false,"message":"Profile hidden."}"""
        )
        val follow = FollowRepository(service)
        // A success of 0 counts as false, the same as a boolean false.
        assertEquals("You cannot follow this user.", (follow.followUser(5).toList().last() as NetworkResult.Error).userMessage)
        assertEquals("Not following.", (follow.unfollowUser(5).toList().last() as NetworkResult.Error).userMessage)
        val profile = PublicProfileRepository(service).getPublicProfile(5).toList().last() as NetworkResult.Error
        assertEquals("Profile hidden.", profile.userMessage)
        // The Error keeps the HTTP status 200 that carried the failed body.
        assertEquals(200, profile.statusCode)
    }

    @Test
    fun loginWithoutATokenDoesNotHandBackTheOldOne() = runBlocking {
        storage.saveToken("old-session")
        val service = serviceAnswering("auth/login.php" to """{"success":true,"user":{"id":9}}""")
        val login = AuthRepository(service, storage).login("ann", "pw").toList().last() as NetworkResult.Success
        // A reply without a token yields an empty token, not the one saved before the call, while
        // the user id from the reply is still stored.
        assertEquals("", login.data.token)
        assertEquals(9L, storage.getUserId())
    }

    @Test
    fun aCollectorThatStopsAtTheFirstResultGetsIt() = runBlocking(Dispatchers.IO) {
        // Collected on the flows' own dispatcher, so the early stop is thrown from their emit.
        signIn("fay")
        val feed = FeedRepository.getInstance(context)
        assertTrue(feed.getFeed().first { it !is NetworkResult.Loading } is NetworkResult.Success)
        // The post's image is a real file Uri, read through the given context.
        val photo = Uri.fromFile(File(context.cacheDir, "early.png").apply { writeBytes(TINY_PNG) })
        assertTrue(feed.createPost("Hi", "public", listOf(photo), context).first { it !is NetworkResult.Loading } is NetworkResult.Success)
    }

    @Test
    fun inboxReadsJsonNullsAsMissingAndAnUnreachableServerAsAnError() = runBlocking {
        val match = """{"success":true,"matches":[{"match_id":3,"matched_at":null,"last_message":null,"user":{"id":7,"name":"Bo","username":"bo"}}]}"""
        val service = serviceAnswering(
            "matches/list.php" to match,
            "discover/list.php" to """{"success":true,"users":[{"id":7,"name":"Bo","username":"bo"}]}"""
        )
        val inbox = (MessagingRepository(service).getInboxConversations().toList().last() as NetworkResult.Success).data.single()
        // listOfNotNull being empty shows all three nulls were read as missing, not as "null"
        // text.
        assertEquals(emptyList<String>(), listOfNotNull(inbox.lastMessageText, inbox.lastMessageTime, inbox.matchedAt))
        // matchedAt stays null because the listed match has matched_at null.
        assertNull((PublicProfileRepository(service).getPublicProfile(7).toList().last() as NetworkResult.Success).data.matchedAt)
        server.shutdown()
        // With the server shut down the request cannot connect, and the repository must report
        // that as an Error instead of throwing.
        assertTrue(MessagingRepository(service).getInboxConversations().toList().last() is NetworkResult.Error)
    }
}
