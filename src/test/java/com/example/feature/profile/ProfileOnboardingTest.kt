/*
 * Drives the three onboarding screens (details, photo and interests) under Robolectric against the
 * StubBackend. Each test hosts one screen on its own with a fresh viewModel(), then reads the
 * account and the next-step route back from the stub. setUp must finish before setContent: it
 * creates ann and saves her token, so the screens' first requests already go out as her. Each test
 * rewinds only the fields its step fills, which makes the status endpoint report that step. The
 * screen's onSuccess sets the shared done flag, and the test polls that flag frame by frame before
 * it checks the stub.
 */
package com.example.feature.profile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.example.core.navigation.CrushDestinations
import com.example.core.security.SecureTokenStorage
import com.example.feature.profile.details.ProfileDetailsScreen
import com.example.feature.profile.interests.InterestsScreen
import com.example.feature.profile.photo.ProfilePhotoScreen
import com.example.stub.Account
import com.example.stub.StubBackend
import com.example.testing.eventuallyFrameByFrame
import com.example.testing.waitFrameByFrameFor
import com.example.ui.theme.CrushTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** J13–J15: profile details, profile photo and interests, as the graph hosts them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileOnboardingTest {

    /**
     * The rule owns the composition, and it allows only one setContent per test, so each test
     * hosts exactly one screen, directly or through hostPhotoScreen or hostInterestsScreen.
     */
    @get:Rule
    val compose = createComposeRule()

    /**
     * Used for the token store and for cacheDir, where the photo tests write the files the fake
     * picker returns.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var stub: StubBackend
    /**
     * ann's user id from createUser. It stays 0 until setUp runs.
     */
    private var ann = 0L
    /**
     * Set only by the screens' onSuccess callbacks. JUnit builds a new instance for every test, so
     * each test starts with false.
     */
    private var done = false

    @Before
    fun setUp() {
        stub = StubBackend.start()
        stub.reset()
        ann = stub.createUser("ann")
        // Saved before any composition, so the view models' first loads are made as ann.
        SecureTokenStorage.getInstance(context).saveToken(stub.signIn(ann))
    }

    /** Undoes, on ann's finished account, the onboarding steps a test goes through. */
    private fun rewind(steps: Account.() -> Unit) = synchronized(stub) { stub.world.accounts.getValue(ann).steps() }

    /**
     * Returns the live Account in stub.world, so assertions see whatever the screen's requests
     * wrote. getValue throws if ann has no entry.
     */
    private fun account() = stub.world.accounts.getValue(ann)

    /**
     * Asks the status endpoint as ann and maps next_step through routeForNextStep. Tests therefore
     * check the route the graph would open next, not the raw account fields.
     */
    private fun nextRoute() =
        CrushDestinations.routeForNextStep(stub.call(ann, "GET", "profile/status.php").getString("next_step"))

    @Test
    fun detailsNeedACourseThenAreSavedAndLeadToThePhotoStep() {
        // Clearing photo as well means that, once the details are saved, the photo step and not a
        // later one comes next (see the last assertion).
        rewind { course = null; year = null; gender = null; photo = null }
        compose.setContent { CrushTheme { ProfileDetailsScreen(viewModel = viewModel(), onSuccess = { done = true }) } }

        // With course empty, Continue starts disabled. The steps below fill course, year 3, female
        // and a bio, then press it.
        compose.onNodeWithTag("profile_details_continue_button").assertIsNotEnabled()
        compose.onNodeWithTag("profile_course_input").performTextReplacement("Physics")
        compose.onNodeWithTag("academic_year_3").performClick()
        compose.onNodeWithTag("gender_female").performClick()
        compose.onNodeWithTag("profile_bio_input").performTextReplacement("Hi")
        compose.onNodeWithTag("profile_details_continue_button").performClick()

        // Returns once onSuccess has fired, which happens after the save round trip.
        compose.eventuallyFrameByFrame { done }
        // The chip tagged gender_female is stored as "female". The expected list keeps the order
        // course, year, gender, bio.
        assertEquals(listOf("Physics", 3, "female", "Hi"), account().run { listOf(course, year, gender, bio) })
        assertEquals(CrushDestinations.ONBOARDING_PROFILE_PHOTO, nextRoute())
    }

    @Test
    fun storedDetailsArePrefilledIncludingGender() {
        // The stored value is capitalised while the chip tag is lowercase, so this checks that
        // prefill still selects the chip when the stored case differs from what the form writes.
        rewind { gender = "Female" }
        compose.setContent { CrushTheme { ProfileDetailsScreen(viewModel = viewModel(), onSuccess = {}) } }

        // Course and year are left as createUser set them. Waiting for the course text makes sure
        // the load has landed before the year and gender selections are asserted.
        compose.waitFrameByFrameFor(hasText("Computer Science"))
        compose.onNodeWithTag("academic_year_2").assertIsSelected()
        compose.onNodeWithTag("gender_female").assertIsSelected()
    }

    /** Hosts the photo step with a picker that answers [picked]. */
    private fun hostPhotoScreen(picked: Uri) {
        // Answers every launch at once with picked, whatever the contract or input, so pressing
        // the pick button never leaves the test.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(
                requestCode: Int,
                contract: ActivityResultContract<I, O>,
                input: I,
                options: ActivityOptionsCompat?
            ) {
                dispatchResult(requestCode, picked)
            }
        }
        // Provided through LocalActivityResultRegistryOwner, so any launcher the screen remembers
        // registers here instead of with an activity.
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = registry
        }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                CrushTheme { ProfilePhotoScreen(viewModel = viewModel(), onSuccess = { done = true }) }
            }
        }
        // Upload stays disabled until a pick. The click below returns picked synchronously through
        // the registry.
        compose.onNodeWithTag("upload_profile_photo_button").assertIsNotEnabled()
        compose.onNodeWithTag("pick_profile_photo_button").performClick()
    }

    @Test
    fun pickedPhotoIsPreviewedUploadedAndLeadsToInterests() {
        // Interests are cleared too, so after the photo is saved the status endpoint points at
        // interests.
        rewind { photo = null; interests = emptyList() }
        // A 4096-byte file is written before hosting, so the screen can read it as soon as the
        // pick returns.
        val file = File(context.cacheDir, "me.png").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        hostPhotoScreen(Uri.fromFile(file))

        // The preview appears right after the pick, before anything is uploaded.
        compose.onNodeWithContentDescription("Selected profile photo").assertExists()
        compose.onNodeWithTag("upload_profile_photo_button").performClick()

        compose.eventuallyFrameByFrame { done }
        assertEquals(CrushDestinations.ONBOARDING_INTERESTS, nextRoute())
    }

    @Test
    fun anUnreadablePickShowsAnErrorAndUploadsNothing() {
        rewind { photo = null }
        // Nothing is written under this name, so the Uri points at no file and reading it fails.
        hostPhotoScreen(Uri.fromFile(File(context.cacheDir, "missing.png")))

        compose.onNodeWithTag("upload_profile_photo_button").performClick()
        compose.waitFrameByFrameFor(hasText("Unable to read selected image. Please try again."))
        // done stays false and the status still reports the photo step, so nothing was saved.
        assertFalse(done)
        assertEquals(CrushDestinations.ONBOARDING_PROFILE_PHOTO, nextRoute())
    }

    private fun hostInterestsScreen() {
        // Only interests are rewound. Waiting for chip 1 means the catalogue has loaded before any
        // chip is clicked.
        rewind { interests = emptyList() }
        compose.setContent { CrushTheme { InterestsScreen(viewModel = viewModel(), onSuccess = { done = true }) } }
        compose.waitFrameByFrameFor(hasTestTag("interest_chip_1"))
    }

    @Test
    fun tooFewInterestsCannotBeSavedThenSavingCompletesOnboarding() {
        hostInterestsScreen()
        compose.onNodeWithTag("interest_chip_1").performClick()
        compose.onNodeWithTag("interest_chip_2").performClick()
        // Two picks show the counter as (2/3), and Save stays disabled below the minimum of three.
        compose.onNodeWithText("Select at least 3 (2/3)").assertExists()
        compose.onNodeWithTag("save_interests_button").assertIsNotEnabled()

        compose.onNodeWithTag("interest_chip_3").performClick()
        compose.onNodeWithTag("save_interests_button").performClick()

        compose.eventuallyFrameByFrame { done }
        // The ids are sorted because only the set of saved ids matters here, not their order. They
        // match the chips clicked.
        assertEquals(listOf(1L, 2L, 3L), account().interests.sorted())
        // With interests saved, the status endpoint sends the user to HOME.
        assertEquals(CrushDestinations.HOME, nextRoute())
    }

    @Test
    fun aNinthInterestIsRefusedUntilOneIsRemoved() {
        hostInterestsScreen()
        (1..8).forEach { compose.onNodeWithTag("interest_chip_$it").performClick() }
        // Eight picks reach the cap, so chip 9 is disabled. Deselecting chip 8 frees a slot and
        // enables chip 9 again.
        compose.onNodeWithText("8 of 8 selected").assertExists()
        compose.onNodeWithTag("interest_chip_9").assertIsNotEnabled()

        compose.onNodeWithTag("interest_chip_8").performClick()
        compose.onNodeWithTag("interest_chip_9").assertIsEnabled()
    }
}
