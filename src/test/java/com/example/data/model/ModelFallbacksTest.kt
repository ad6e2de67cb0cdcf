/*
 * Feeds hand-written JSON into the models' fromJson parsers to check their key fallbacks. These
 * include id aliases, nesting under data or user, college given as an object or a string, 0/1 and
 * false as flags, blank or JSON-null values passing to the next key, and defaults for absent keys.
 * It also checks that a failed password reset never reads as a success, and that microsecond
 * timestamps parse to the same millisecond.
 */
package com.example.data.model

import com.example.core.util.CrushTimeFormatter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Key fallbacks of the hand parsers that the stub backend's own shapes do not reach. */
class ModelFallbacksTest {

    @Test
    fun userReadsIdAliasesCollegeFormsAndZeroOrFalseFlags() {
        // user_id stands in for id, and the college object's code is used because its name is
        // null. 0 and false read as false, and a missing completion flag counts as completed.
        val nested = User.fromJson(JSONObject(
            """{"data":{"user":{"user_id":7,"college":{"code":"IEMK","name":null},"is_discoverable":0,"email_verified":false}}}"""
        ))
        assertEquals(7L, nested.id)
        assertEquals("IEMK", nested.college)
        assertEquals("IEMK", nested.collegeShortName)
        assertFalse(nested.isDiscoverable)
        assertFalse(nested.isEmailVerified)
        assertTrue(nested.isProfileCompleted)

        // With college as a plain string, the expected short name IEM is the initials of its
        // capitalised words. is_completed 0 and discoverable 1 are read, and a missing email flag
        // counts as verified.
        val plain = User.fromJson(JSONObject(
            """{"id":3,"college":"Institute of Engineering and Management","is_completed":0,"discoverable":1}"""
        ))
        assertEquals("Institute of Engineering and Management", plain.college)
        assertEquals("IEM", plain.collegeShortName)
        assertFalse(plain.isProfileCompleted)
        assertTrue(plain.isDiscoverable)
        assertTrue(plain.isEmailVerified)
    }

    @Test
    fun storyGroupFallsThroughBlankAndMissingAuthorKeys() {
        // The blank name passes to full_name, and username and photo come from the author_ keys.
        val group = StoryUserGroup.fromJson(JSONObject(
            """{"user":{"id":4,"name":"","full_name":"Bea Roy"},"author_username":"bea","author_avatar":"/uploads/b.png","college":"NIT","stories":[]}"""
        ))!!
        val base = System.getProperty("crush.media.baseUrl", "https://app-host.example")
        assertEquals(4L, group.userId)
        assertEquals("Bea Roy", group.name)
        assertEquals("bea", group.username)
        // The relative avatar path is joined onto the media base URL.
        assertEquals("$base/uploads/b.png", group.profilePhoto)
        assertEquals("NIT", group.college)
    }

    @Test
    fun jsonNullValuesFallThroughToTheNextKey() {
        // A JSON null photo gives null rather than the text "null".
        assertNull(DirectConversationUser.fromJson(JSONObject("""{"id":5,"name":"Ana","profile_photo":null}"""))!!.profilePhoto)
        assertNull(NotificationActor.fromJson(JSONObject("""{"id":5,"name":"Ana","profile_photo":null}"""))!!.profilePhoto)
        // A top-level null falls through to the same key under data.
        assertEquals("NIT Delhi", ProfileStatus.fromJson(JSONObject("""{"college_name":null,"data":{"college_name":"NIT Delhi"}}""")).collegeName)
        val otp = VerifyResetOtpResult.fromJson("""{"success":true,"password_reset_token":null,"message":null,"data":{"reset_token":"r-1","message":"Verified"}}""")
        assertEquals("r-1", otp.passwordResetToken)
        assertEquals("Verified", otp.message)
        val flat = DirectConversation.fromJson(JSONObject("""{"id":5,"name":"Ana","last_message_text":null,"last_message_time":null}"""))!!.lastMessage!!
        // With both last-message fields null, the text becomes empty while the time stays null.
        assertEquals("" to null, flat.message to flat.createdAt)
        assertEquals("r-2", ForgotPasswordResult.fromJson("""{"reset_token":null,"data":{"reset_token":"r-2"}}""").resetToken)
    }

    @Test
    fun inlineMatchTakesItsUserIdFromUserId() {
        val match = MatchItem.fromJson(JSONObject("""{"id":2,"user_id":9,"name":"Ana"}"""))!!
        assertEquals(2L, match.id)
        assertEquals(9L, match.userId)
    }

    @Test
    fun failedPasswordResetIsNeverReportedAsChanged() {
        // A non-JSON body is a failure too.
        assertFalse(ResetPasswordResult.fromJson("<html>502 Bad Gateway</html>").success)
        listOf("""{"success":false}""", """{"error":"expired"}""", """{"status":400}""").forEach {
            val failed = ResetPasswordResult.fromJson(it)
            assertFalse(it, failed.success)
            // No failed reply may carry the success wording, even one that has no message of its
            // own.
            assertNotEquals(it, "Your CRUSH password has been changed successfully.", failed.message)
        }
    }

    @Test
    fun microsecondTimestampsKeepTheirMilliseconds() {
        // Digits past the third are dropped, so both stamps give the same epoch millisecond.
        assertEquals(
            CrushTimeFormatter.parseToEpochMillis("2026-03-01T10:00:00.123Z"),
            CrushTimeFormatter.parseToEpochMillis("2026-03-01T10:00:00.123456Z")
        )
    }
}
