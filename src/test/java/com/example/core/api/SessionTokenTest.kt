/*
 * Exercises AuthRepository against the stub backend. With no token the current-user call fails as
 * unauthorized, a login stores the server's token and user id, and that token then authorises the
 * same call. Each test resets the stub and clears the stored token first, so earlier tests leave
 * no users or session behind.
 */
package com.example.core.api

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.core.security.SecureTokenStorage
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import com.example.stub.StubBackend
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stored token, the Bearer header it becomes, and how the stub's 401s come back. */
@RunWith(RobolectricTestRunner::class)
class SessionTokenTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var stub: StubBackend
    private lateinit var storage: SecureTokenStorage

    @Before
    fun setUp() {
        stub = StubBackend.start()
        stub.reset()
        storage = SecureTokenStorage.getInstance(context)
        storage.clearToken()
    }

    @Test
    fun loginStoresTheTokenThatThenAuthorisesRequests() = runBlocking {
        val auth = AuthRepository.getInstance(context)
        val ann = stub.createUser("ann")

        // No stored token: no header, so the stub answers 401 and the result is unauthorized.
        val anonymous = auth.getCurrentUser().toList().last() as NetworkResult.Error
        // last() takes the final emission, so any Loading emitted before the result is skipped.
        assertEquals(401, anonymous.statusCode)
        assertTrue(anonymous.isUnauthorized)
        assertEquals("Session expired. Please log in again.", anonymous.userMessage)

        // The padded login " ann " still succeeds, so surrounding spaces are trimmed before the
        // stub checks the name.
        val login = auth.login(" ann ", StubBackend.DEFAULT_PASSWORD).toList().last() as NetworkResult.Success
        assertEquals(storage.getToken(), login.data.token)
        // createUser returns the new user's id, which login must store alongside the token.
        assertEquals(ann, storage.getUserId())
        assertEquals(ann, (auth.getCurrentUser().toList().last() as NetworkResult.Success).data.id)

        // A token the server does not know is an expired session too.
        storage.saveToken("stale")
        // The stub rejects the unknown token with a 401, and that result is also reported as
        // unauthorized.
        assertTrue((auth.getCurrentUser().toList().last() as NetworkResult.Error).isUnauthorized)
    }

    @Test
    fun wrongPasswordIsAnErrorWithTheServerMessageAndKeepsNoToken() = runBlocking {
        stub.createUser("ann")
        val error = AuthRepository.getInstance(context).login("ann", "nope").toList().last() as NetworkResult.Error
        assertEquals(401, error.statusCode)
        assertEquals("Invalid email/username or password.", error.userMessage)
        // A failed login must leave storage empty as well as return the error.
        assertFalse(storage.hasToken())
    }
}
