/*
 * Drives one end-to-end walk of the app under Robolectric. It finds Compose nodes by test tag
 * across the activity window and every showing dialog, then clicks or types through their
 * semantics actions. Every lookup goes through waitUntil, which pumps the main looper in short
 * slices until the tagged node exists, so each step tolerates asynchronous loading. Before the
 * walk, setUp resets the stub backend and clears the stored token. The walk ends by checking the
 * interests the stub recorded and that logging out left no token behind.
 */
package com.example

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.core.security.SecureTokenStorage
import com.example.stub.StubBackend
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * J1-J6 as one walk from MainActivity: register, the mailed code, every onboarding step, home, then log
 * out from settings. It runs without a compose test rule: under the rule's test dispatchers the graph's
 * own coroutine scope resumes off the main thread after flowOn(IO), where NavController refuses to
 * navigate. The screens are driven through their semantics tree on the real main looper instead.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@OptIn(ExperimentalComposeUiApi::class)
class AppWalkTest {
    /**
     * setUp resets this before each test, so accounts and codes from earlier tests are not seen
     * here.
     */
    private val stub = StubBackend.start()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Assigned only once the test builds the activity; roots() reads it, so none of the node
     * helpers work before that.
     */
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        stub.reset()
        // The walk begins signed out, which is also what lets the final hasToken check prove that
        // logout cleared the token.
        SecureTokenStorage.getInstance(context).clearToken()
        // The test WorkManager is initialised before the activity starts, so any WorkManager use
        // during the walk goes to it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // Endless animations would otherwise keep the looper from ever going idle.
        Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /** The destroyed activity's recomposer shuts down on the main looper; a live one would keep later compose tests busy. */
    @After
    fun finishShutdown() = ShadowLooper.idleMainLooper()

    /**
     * Depth-first search of the view tree. A view that is itself a Compose root is returned
     * without searching inside it, and plain views add nothing.
     */
    private fun composeRoots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Dialog windows are searched as well, so nodes that only live in a dialog are found. Dialogs
     * no longer showing are filtered out because ShadowDialog still lists them.
     */
    private fun roots(): List<RootForTest> {
        val windows = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        return windows.flatMap { composeRoots(it) }
    }

    private fun nodes(): List<SemanticsNode> {
        // Pre-order flattening, so each parent comes before its children in the result.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        // Robolectric never draws the window (its ViewRootImpl keeps mAppVisible=false), so the
        // measure and layout Compose does in dispatchDraw never runs: do it here, as compose-ui-test does.
        return roots().onEach { it.measureAndLayoutForTest() }.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Every text segment of every node is listed, and nodes without text add nothing.
     */
    private fun texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    /**
     * The first match in tree order wins, so a tag present twice resolves to the activity window's
     * node before a dialog's. Returns null when no node has the tag.
     */
    private fun tagged(tag: String) = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /**
     * Alternates between checking the condition and running main-looper work due within 20 ms, so
     * results posted back to the main thread take effect. After 30 s of wall time it fails with
     * every node's tag and text, showing which screen the walk stalled on.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "still waiting for $what: " + nodes().map { it.config.getOrNull(SemanticsProperties.TestTag) + "/" + it.config.getOrNull(SemanticsProperties.Text) } }
            // A brief real sleep gives IO-thread work time to finish and post back before the
            // looper runs again.
            Thread.sleep(5)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * The node is looked up again after the wait because nodes() rebuilds the list on every call.
     */
    private fun node(tag: String): SemanticsNode { waitUntil(tag) { tagged(tag) != null }; return tagged(tag)!! }

    /**
     * Runs the node's OnClick action directly instead of a touch, so it works although the window
     * is never drawn. It throws if the node has no click action.
     */
    private fun tap(tag: String) { node(tag).config[SemanticsActions.OnClick].action!!.invoke() }

    private fun type(tag: String, text: String) { node(tag).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text)) }

    @Test
    fun registerVerifyAndOnboardReachHome_thenLogOutClearsTheToken() {
        // use closes the controller at the end, which destroys the activity; that is why the
        // @After method idles the looper.
        Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).use { controller ->
            activity = controller.create().start().resume().visible().get()
            tap("create_account_button")
            type("register_name_input", "Jo March")
            type("register_username_input", "jo_march")
            type("register_email_input", "jo@mail.example")
            tap("register_dob_picker")
            // The date field opens a platform DatePickerDialog, a View window with no semantics
            // tree. Idling shows it, and its positive button accepts whatever date it preselects.
            ShadowLooper.idleMainLooper()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The placeholder disappears only once a date reaches the form, which confirms the
            // dialog result arrived.
            waitUntil("birth date") { "Select your birth date" !in texts() }
            type("register_password_input", "Passw0rd!")
            type("register_confirm_password_input", "Passw0rd!")
            tap("register_submit_button")
            node("registration_otp_screen")
            // The whole code goes in at once and no submit follows, so the OTP screen moves on by
            // itself.
            type("otp_hidden_input", stub.lastCode("jo@mail.example")!!)
            tap("college_item_1")
            tap("confirm_college_button")
            // The required domain appears asynchronously after the college is confirmed, so the
            // email is typed only once it shows.
            waitUntil("domain") { "Required domain: @nbit.edu.example" in texts() }
            type("college_email_input", "jo@nbit.edu.example")
            tap("send_college_otp_button")
            node("college_otp_input")
            // Both OTP screens use otp_hidden_input, so the wait for college_otp_input is what
            // makes sure this code goes to the second one.
            type("otp_hidden_input", stub.lastCode("jo@nbit.edu.example")!!)
            node("profile_details_screen")
            type("profile_course_input", "Physics")
            tap("academic_year_3")
            tap("gender_female")
            tap("profile_details_continue_button")
            tap("pick_profile_photo_button")
            val photo = File(context.cacheDir, "me.png").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
            val shadow = shadowOf(activity)
            // Answers the activity-for-result the photo button started with RESULT_OK and the
            // file's Uri; the upload tap then sends that file.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            tap("upload_profile_photo_button")
            (1..3).forEach { tap("interest_chip_$it") }
            // Chips 1 to 3 were tapped, which is why the interests asserted below are exactly 1, 2
            // and 3.
            tap("save_interests_button")
            node("main_shell_screen")
            // single() also proves that registration created exactly one account.
            assertEquals(listOf(1L, 2L, 3L), stub.world.accounts.values.single().interests.sorted())
            tap("tab_profile")
            tap("profile_settings_button")
            tap("settings_logout")
            tap("settings_logout_confirm")
            node("login_screen")
            assertFalse(SecureTokenStorage.getInstance(context).hasToken())
        }
    }
}
