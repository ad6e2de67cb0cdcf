/*
 * Tests the create-story screen, which each test finds already composed against a stub backend
 * with alice signed in. Composition captures the CreateStoryViewModel and the hosting Android view
 * into fields. Tests can then set media or background on the view model directly, with no picker,
 * and inspect the real views the preview adds. The screen's onDone flips a flag that tests poll
 * before reading the single story the stub holds. Story fields, StorySessionState's refresh
 * counter and Robolectric's record of the VideoView's URI are the checked outcomes.
 */
package com.example.feature.story

import android.net.Uri
import android.view.View
import android.widget.VideoView
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.allViews
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.core.security.SecureTokenStorage
import com.example.stub.StubBackend
import com.example.testing.TINY_PNG
import com.example.testing.eventually
import com.example.testing.waitFor
import com.example.ui.theme.CrushTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class CreateStoryTest {

    @get:Rule
    val compose = createComposeRule()

    private val stub = StubBackend.start()
    private var alice = 0L
    /**
     * Set only by onDone, so polling it waits until sharing has finished.
     */
    private var done = false
    private lateinit var vm: CreateStoryViewModel
    private lateinit var host: View

    @Before
    fun signIn() {
        stub.reset()
        alice = stub.createUser("alice")
        SecureTokenStorage.getInstance(ApplicationProvider.getApplicationContext()).saveToken(stub.signIn(alice))
        compose.setContent {
            CrushTheme {
                // The view model comes from the composition's owner, and the screen is given that
                // same instance, so changes made through vm are what it shows.
                vm = viewModel()
                // The Android view hosting the composition; its root is searched for the VideoView
                // previews.
                host = LocalView.current
                CreateStoryScreen(onClose = {}, onDone = { done = true }, viewModel = vm)
            }
        }
    }

    /**
     * single() throws if the stub holds no story or more than one, so each test must create
     * exactly one.
     */
    private fun onlyStory() = stub.world.stories.values.single()

    // J24: a text story with a background and the public audience; sharing it empty is refused
    // first. The stories tray is told to reload.
    @Test
    fun textStoryWithBackgroundAndAudience() {
        // Read before sharing so the check at the end can expect exactly one more refresh event.
        val refreshes = StorySessionState.refreshEvents.value
        compose.onNodeWithText("Text").performClick()
        // Sharing with no text must be refused with the message waited on next.
        compose.onNodeWithTag("share_story_button").performClick()
        compose.waitFor(hasText("Write something for your story."))
        // The snackbar covers the button until it goes.
        compose.eventually { compose.onAllNodes(hasText("Write something for your story.")).fetchSemanticsNodes().isEmpty() }

        // Text typed after the refusal is what gets shared.
        compose.onNodeWithTag("story_text_input").performTextInput("Campus sunset")
        // The background is set on the view model directly rather than through the style picker.
        vm.setBackgroundStyle("gradient_ocean")
        compose.onNodeWithText("Public").performClick()
        compose.onNodeWithTag("share_story_button").performClick()
        compose.eventually { done }
        with(onlyStory()) {
            // The four fields are compared as one list, so a failure shows them all together.
            assertEquals(listOf("text", "Campus sunset", "gradient_ocean", "public"), listOf(type, text, background, visibility))
        }
        assertEquals(refreshes + 1, StorySessionState.refreshEvents.value)
    }

    // J24: a photo story uploads the picked file.
    @Test
    fun photoStory() {
        // A real file with image bytes in the cache directory, so the upload has content to read
        // from its file Uri.
        val photo = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "story.png")
            .apply { writeBytes(TINY_PNG) }
        vm.setMediaUri(Uri.fromFile(photo))
        compose.onNodeWithTag("share_story_button").performClick()
        compose.eventually { done }
        // The stored story must be typed image and carry uploaded media.
        assertEquals("image", onlyStory().type)
        assertNotNull(onlyStory().media)
    }

    // Picking another video from the playing preview plays the new one, the one that is shared.
    @Test
    fun aNewlyPickedVideoReplacesThePreview() {
        // Video mode shows the playing preview for a picked video.
        compose.onNodeWithText("Video").performClick()
        vm.setMediaUri(Uri.parse("content://media/first.mp4"))
        // Idling lets the preview recompose with each URI before the next one is set.
        compose.waitForIdle()
        vm.setMediaUri(Uri.parse("content://media/second.mp4"))
        compose.waitForIdle()
        // Walks the Android view tree under the compose host for every VideoView, so a stale
        // preview left behind would show up as an extra entry.
        val previews = host.rootView.allViews.filterIsInstance<VideoView>().toList()
        // Robolectric's shadow records the URI each VideoView was given; exactly one, holding the
        // second file, is expected.
        assertEquals(listOf("content://media/second.mp4"), previews.map { shadowOf(it).videoURIString })
    }
}
