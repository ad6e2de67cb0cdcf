/*
 * Tests creating a post from the Create tab against the stub, with alice signed in. The
 * composition starts on the placeholder screen and switches to the post editor when New post is
 * tapped. It captures the editor's view model so the test can add a photo file directly. A
 * HomeFeedViewModel built beforehand represents a feed that is already open. The test checks both
 * the post the stub stored and that this feed picks the new post up.
 */
package com.example.feature.create

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.core.security.SecureTokenStorage
import com.example.feature.home.HomeFeedViewModel
import com.example.stub.StubBackend
import com.example.testing.TINY_PNG
import com.example.testing.eventually
import com.example.testing.waitFor
import com.example.ui.theme.CrushTheme
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class CreatePostTest {

    @get:Rule
    val compose = createComposeRule()

    private val stub = StubBackend.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun signIn() {
        stub.reset()
        // Creates alice and stores her token, so every request the screens make is made as her.
        SecureTokenStorage.getInstance(app).saveToken(stub.signIn(stub.createUser("alice")))
    }

    // J25: Create tab → New post; sharing without a photo is refused; a photo, a caption and the
    // public audience publish the post, and the feed already open reloads and shows it.
    @Test
    fun createPostFromCreateTab() {
        // Built before the post exists, so finding the post in it later shows the feed reloaded
        // after publishing.
        val feed = HomeFeedViewModel(app)
        var published = false
        // Assigned inside composition once the editor shows; reading it before New post is tapped
        // would throw.
        lateinit var vm: CreatePostViewModel
        compose.setContent {
            CrushTheme {
                // remember keeps the flag across recompositions; setting it to true replaces the
                // placeholder with the editor.
                var writing by remember { mutableStateOf(false) }
                if (!writing) {
                    CreatePlaceholderScreen(onCreatePost = { writing = true }, onCreateStory = {})
                } else {
                    vm = viewModel()
                    CreatePostScreen(onPostCreated = { published = true }, onClose = {}, viewModel = vm)
                }
            }
        }
        compose.onNodeWithText("New post").performClick()
        // Sharing with no photo must be refused with a snackbar message.
        compose.onNodeWithTag("share_post_button").performClick()
        compose.waitFor(hasText("Please select at least 1 photo for your post."))
        // The snackbar covers the button until it goes.
        compose.eventually { compose.onAllNodes(hasText("Please select at least 1 photo for your post.")).fetchSemanticsNodes().isEmpty() }

        // Writes the small PNG bytes into the cache directory, so the file Uri points at a real
        // image.
        val photo = File(app.cacheDir, "post.png").apply { writeBytes(TINY_PNG) }
        // Adds the photo through the view model, so no system picker is involved.
        vm.addPhotos(listOf(Uri.fromFile(photo)))
        compose.onNodeWithTag("post_caption_input").performTextInput("My first post")
        compose.onNodeWithText("Public").performClick()
        compose.onNodeWithTag("share_post_button").performClick()
        compose.eventually { published }
        // single() also asserts that exactly one post was stored, so the refused attempt created
        // none.
        with(stub.world.posts.values.single()) {
            // Caption, visibility and media count go into one list of strings, so a single
            // assertion checks all three.
            assertEquals(listOf("My first post", "public", "1"), listOf(caption, visibility, media.size.toString()))
        }
        compose.eventually { feed.uiState.value.posts.any { it.caption == "My first post" } }
    }
}
