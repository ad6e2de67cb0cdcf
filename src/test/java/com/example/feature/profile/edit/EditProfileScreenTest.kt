/*
 * Exercises the edit-profile screen against the StubBackend. openEditor signs alice in, composes
 * EditProfileScreen with a captured view model, and waits until both her username and the interest
 * catalogue have loaded, so every test starts from a filled form. Tests mix UI actions with direct
 * view-model calls, wait on uiState fields, and confirm results by reading auth/me.php as alice
 * through me(). Username edits go through typeUsername, which advances the main looper past the
 * availability check's delay.
 */
package com.example.feature.profile.edit

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.core.security.SecureTokenStorage
import com.example.stub.StubBackend
import com.example.testing.TINY_PNG
import com.example.testing.eventually
import com.example.testing.waitFor
import com.example.ui.theme.CrushTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

// A phone-sized screen, so the dialogs and forms fit as they do on a device.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(AndroidJUnit4::class)
class EditProfileScreenTest {

    @get:Rule
    val compose = createComposeRule()

    /**
     * Started when the instance is built and reset in openEditor.
     */
    private val stub = StubBackend.start()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private var alice = 0L
    /**
     * Set inside the composition, because viewModel() must be called there.
     */
    private lateinit var vm: EditProfileViewModel

    @Before
    fun openEditor() {
        stub.reset()
        alice = stub.createUser("alice")
        // bob exists only so that "bob" is a taken username in the first test.
        stub.createUser("bob")
        SecureTokenStorage.getInstance(context).saveToken(stub.signIn(alice))
        compose.setContent {
            CrushTheme {
                vm = viewModel()
                EditProfileScreen(onBack = {}, viewModel = vm)
            }
        }
        // Both conditions are needed: initialUsername shows the profile has loaded, and
        // availableInterests shows the chips exist. Waiting on either one alone could let a test
        // act on a half-filled form.
        compose.eventually { vm.uiState.value.initialUsername == "alice" && vm.uiState.value.availableInterests.isNotEmpty() }
    }

    /**
     * Fetches the user object fresh on every call, so each assertion sees the server's current
     * state.
     */
    private fun me(): JSONObject = stub.call(alice, "GET", "auth/me.php").getJSONObject("user")

    private fun typeUsername(text: String) {
        // Replacement clears the field first, so each call sets exactly the text given.
        compose.onNodeWithTag("edit_profile_username_field").performTextReplacement(text)
        // Lets the 450 ms availability debounce run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    // J31: a taken username is reported inline; name, a free username, course, year, gender and bio
    // are then saved.
    @Test
    fun editsIdentityAndDetailsAndReportsATakenUsername() {
        typeUsername("bob")
        compose.eventually { vm.uiState.value.usernameInlineError != null }
        // useUnmergedTree finds the status node's own text rather than a merged ancestor's.
        compose.onNodeWithTag("edit_profile_username_status", useUnmergedTree = true).assertTextContains("This username is already taken.")

        compose.onNodeWithTag("edit_profile_name_field").performTextReplacement("Alice Smith")
        typeUsername("alice_s")
        // The save waits until the new username is confirmed free.
        compose.eventually { vm.uiState.value.isUsernameAvailable == true }
        compose.onNodeWithTag("edit_profile_course_field").performTextReplacement("Physics")
        // The year, gender, bio and save controls sit below the fold on this screen size, so each
        // is scrolled to first.
        compose.onNodeWithTag("edit_profile_year_3").performScrollTo().performClick()
        // The year selection is awaited in the view model before the remaining fields are changed.
        compose.eventually { vm.uiState.value.academicYear == 3 }
        compose.onNodeWithTag("edit_profile_gender_female").performScrollTo().performClick()
        compose.onNodeWithTag("edit_profile_bio_field").performScrollTo().performTextReplacement("Hi there")
        compose.onNodeWithTag("edit_profile_save_button").performScrollTo().performClick()
        // The success message marks the end of the save round trip.
        compose.eventually { vm.uiState.value.profileSuccessMessage != null }

        val user = me()
        // Values are compared as strings, so a numeric academic_year matches "3". The female chip
        // is stored as "female".
        assertEquals(listOf("Alice Smith", "alice_s", "Physics", "3", "female", "Hi there"),
            listOf("name", "username", "course", "academic_year", "gender", "bio").map { user.get(it).toString() })
    }

    // J32: the uploaded profile photo replaces the avatar (the photo, not the server's message); the
    // gallery takes four photos, turns a fifth away, and deletes one.
    @Test
    fun uploadsProfileAndGalleryPhotosUpToFour() {
        // One small PNG in the cache serves for the profile upload and every gallery upload.
        val picked = Uri.fromFile(File(context.cacheDir, "picked.png").apply { writeBytes(TINY_PNG) })
        val before = vm.uiState.value.currentProfilePhoto
        // The pick is fed to the view model directly rather than through a picker.
        vm.onSelectProfilePhoto(picked)
        compose.onNodeWithTag("edit_profile_upload_photo_button").performClick()
        // Both must hold: the avatar has changed from its earlier value, and the pending pick has
        // been cleared.
        compose.eventually { vm.uiState.value.currentProfilePhoto != before && vm.uiState.value.pendingPhotoUri == null }
        // The avatar must equal the server's stored profile_photo.
        assertEquals(me().getString("profile_photo"), vm.uiState.value.currentProfilePhoto)

        // Each upload is awaited until the gallery size is n + 1, where n runs 0 to 3, so uploads
        // never overlap.
        repeat(4) { n ->
            vm.uploadGalleryPhoto(picked)
            compose.eventually { vm.uiState.value.galleryPhotos.size == n + 1 }
        }
        // A fifth upload only shows the limit message, and the gallery stays at four.
        vm.uploadGalleryPhoto(picked)
        compose.waitFor(hasText("Maximum 4 gallery photos allowed."))

        // The first photo is deleted. Three remain in both the view model and the server, and a
        // different photo now comes first.
        val first = vm.uiState.value.galleryPhotos.first().id
        compose.onNodeWithTag("edit_profile_gallery_delete_$first").performScrollTo().performClick()
        compose.eventually { vm.uiState.value.galleryPhotos.size == 3 }
        assertEquals(3, me().getJSONArray("photos").length())
        assertNotEquals(first, vm.uiState.value.galleryPhotos.first().id)
    }

    // J33: a fourth interest is picked and the selection saved.
    @Test
    fun savesChangedInterests() {
        // The account starts with three interests, so picking chip 4 makes the four counted below.
        compose.onNodeWithTag("interest_chip_4").performScrollTo().performClick()
        compose.onNodeWithTag("edit_profile_save_interests_button").performScrollTo().performClick()
        compose.eventually { vm.uiState.value.interestsSuccessMessage != null }
        // The saved list is checked both by an interest name and by its length.
        assertTrue(me().getJSONArray("interests").toString().contains("Sports"))
        assertEquals(4, me().getJSONArray("interests").length())
    }
}
