/*
 * The endpoints of the stand-in backend (see StubBackend.kt): one branch per path of
 * CrushApiService, reading the request fields the app sends and answering with the keys its
 * repositories read. Every answer carries "success"; errors come with a non-2xx status and
 * {success:false,message}.
 */
package com.example.stub

import com.example.stub.StubBackend.Companion.CODE_TTL_S
import com.example.stub.StubBackend.Companion.GALLERY_MAX
import com.example.stub.StubBackend.Companion.INTERESTS
import com.example.stub.StubBackend.Companion.INTEREST_ICONS
import com.example.stub.StubBackend.Companion.MAX_INTERESTS
import com.example.stub.StubBackend.Companion.MIN_INTERESTS
import com.example.stub.StubBackend.Companion.RESEND_S
import com.example.stub.StubBackend.Companion.STARTER_MAX
import com.example.stub.StubBackend.Companion.STORY_TTL_S
import org.json.JSONObject
import java.time.LocalDate
import java.time.Period

private val USERNAME = Regex("^[A-Za-z0-9._]{3,30}$")
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private val VISIBILITIES = setOf("college", "public")

internal fun Req.str(key: String): String =
    (if (json.has(key) && !json.isNull(key)) json.optString(key)
    else query[key] ?: parts.firstOrNull { it.name == key && it.fileName == null }?.text ?: "").trim()

/** Passwords are read as sent, without trimming. */
internal fun Req.raw(key: String): String = json.optString(key, "")

internal fun Req.long(key: String): Long = str(key).toLongOrNull() ?: 0L

internal fun Req.int(key: String, default: Int): Int = str(key).toIntOrNull() ?: default

private fun ok(vararg pairs: Pair<String, Any?>) = Res(200, obj("success" to true, *pairs))

internal fun StubBackend.route(req: Req): Res {
    val w = world
    val now = now()
    val me by lazy { req.userId?.let { w.accounts[it] } ?: throw Fail(401, "Session expired. Please log in again.") }
    return when ("${req.method} ${req.path}") {
        // ---- auth ----
        "POST auth/register.php" -> {
            val email = req.str("email").lowercase()
            val username = req.str("username")
            val password = req.raw("password")
            checkIdentity(req.str("name"), username)
            if (!EMAIL.matches(email)) throw Fail(422, "Enter a valid email address.", obj("field" to "email"))
            val age = runCatching { Period.between(LocalDate.parse(req.str("date_of_birth")), LocalDate.now()).years }.getOrNull()
            if (age == null || age !in 18..100) throw Fail(422, "You must be at least 18 years old.", obj("field" to "date_of_birth"))
            if (password.length < 8) throw Fail(422, "Password must be at least 8 characters.", obj("field" to "password"))
            if (w.findByLogin(email) != null) throw Fail(409, "An account with this email already exists.", obj("field" to "email"))
            if (w.findByLogin(username) != null) throw Fail(409, "This username is already taken.", obj("field" to "username"))
            w.pendingSignups[email]?.let { waitResend(it.otp, obj("requires_verification" to true)) }
            w.pendingSignups[email] = PendingSignup(req.str("name"), username, email, password, req.str("date_of_birth"), newOtp(email, "registration"))
            ok(
                "requires_verification" to true, "account_created" to false, "email" to email,
                "message" to "We sent a 6-digit code to $email.", "otp_expires_in" to CODE_TTL_S, "resend_available_in" to RESEND_S
            )
        }
        "POST auth/verify-registration-otp.php" -> {
            val email = req.str("email").lowercase()
            val pending = w.pendingSignups[email]
            checkOtp(pending?.otp, req.str("otp"), "No pending registration for this email. Please register again.")
            val user = w.addAccount(pending!!.name, pending.username, pending.email, pending.password, pending.dateOfBirth)
            w.pendingSignups.remove(email)
            ok("message" to "Email verified. Welcome!", "token" to signIn(user.id), "user" to meJson(user), "account_created" to true)
        }
        "POST auth/resend-registration-otp.php" -> {
            val pending = w.pendingSignups[req.str("email").lowercase()] ?: throw Fail(404, "No pending registration for this email. Please register again.")
            waitResend(pending.otp)
            pending.otp = newOtp(pending.email, "registration")
            ok("message" to "A new code was sent to ${pending.email}.", "otp_expires_in" to CODE_TTL_S, "resend_available_in" to RESEND_S)
        }
        "POST auth/login.php" -> {
            val user = w.findByLogin(req.str("login"))
            if (user == null || user.password != req.raw("password")) {
                throw Fail(401, "Invalid email/username or password.", obj("error" to "Invalid email/username or password."))
            }
            ok("message" to "Login successful!", "token" to signIn(user.id), "user" to meJson(user), "profile_status" to (nextStep(user) == "discover"))
        }
        "GET auth/me.php" -> ok("user" to meJson(me))
        "POST auth/logout.php" -> {
            w.tokens.remove(req.token)
            ok("message" to "Logged out.")
        }
        "POST auth/forgot-password.php" -> {
            val login = req.str("login").ifBlank { req.str("email") }.ifBlank { req.str("username") }
            val user = w.findByLogin(login) ?: throw Fail(404, "No account found for that email or username.")
            w.resets.lastOrNull { it.userId == user.id }?.let { waitResend(it.otp) }
            w.resets.removeAll { it.userId == user.id }
            val reset = ResetRequest(user.id, randomToken(), newOtp(user.email, "password_reset")).also { w.resets += it }
            val masked = user.email.take(1) + "***@" + user.email.substringAfter('@')
            ok(
                "requires_verification" to true, "message" to "We sent a 6-digit code to $masked.", "reset_token" to reset.token,
                "masked_email" to masked, "resend_available_in" to RESEND_S, "expires_in" to CODE_TTL_S
            )
        }
        "POST auth/verify-reset-otp.php" -> {
            val reset = w.resets.firstOrNull { it.token == req.str("reset_token") }
            checkOtp(reset?.otp, req.str("otp"), "This reset request was not found. Please start again.")
            reset!!.passwordResetToken = randomToken()
            ok(
                "verified" to true, "password_reset_token" to reset.passwordResetToken, "expires_in" to CODE_TTL_S,
                "message" to "Code verified. Choose a new password."
            )
        }
        "POST auth/reset-password.php" -> {
            val token = req.str("password_reset_token")
            val reset = w.resets.firstOrNull { token.isNotEmpty() && it.passwordResetToken == token }
                ?: throw Fail(400, "This reset request is not valid. Please start again.")
            if (now > reset.otp.expiresAt) throw Fail(410, "This reset request has expired. Please start again.")
            val password = checkNewPassword(req.raw("new_password"), req.raw("confirm_password"), 422)
            w.accounts[reset.userId]?.password = password
            w.resets.remove(reset)
            ok("message" to "Your password was reset. You can log in now.")
        }
        "POST auth/change-password.php" -> {
            if (me.password != req.raw("current_password")) throw Fail(400, "Current password is incorrect.")
            me.password = checkNewPassword(req.raw("new_password"), req.raw("confirm_password"), 400)
            ok("message" to "Password changed successfully.")
        }
        "POST auth/delete-account.php" -> {
            if (req.str("confirmation") != "DELETE") throw Fail(422, "Type DELETE to confirm.")
            if (me.password != req.raw("password")) throw Fail(403, "Password is incorrect.")
            deleteAccount(me.id)
            ok("account_deleted" to true, "message" to "Your account has been deleted.")
        }

        // ---- colleges ----
        "GET colleges/list.php" -> ok("colleges" to arr(colleges))
        "POST colleges/select.php" -> {
            val college = collegeOf(req.long("college_id")) ?: throw Fail(404, "College not found.")
            if (me.collegeId != college.getLong("id")) {
                me.collegeId = college.getLong("id")
                me.collegeVerified = false
                me.collegeEmail = null
                w.collegeOtps.remove(me.id)
            }
            ok("message" to "College selected.", "college" to college, "next_step" to nextStep(me))
        }
        "POST colleges/send-verification-otp.php" -> {
            val college = collegeOf(me.collegeId) ?: throw Fail(400, "Select your college first.")
            val domain = college.getString("email_domain")
            val email = req.str("college_email").lowercase()
            if (!EMAIL.matches(email) || !email.endsWith("@$domain")) {
                throw Fail(422, "Use your college email ending in @$domain.", obj("email_domain" to domain))
            }
            if (w.accounts.values.any { it.id != me.id && it.collegeVerified && it.collegeEmail == email }) {
                throw Fail(409, "This college email is already verified on another account.")
            }
            w.collegeOtps[me.id]?.let { waitResend(it) }
            w.collegeOtps[me.id] = newOtp(email, "college_email")
            ok("message" to "We sent a 6-digit code to $email.", "retry_after" to RESEND_S, "email_domain" to domain, "otp_expires_in" to CODE_TTL_S)
        }
        "POST colleges/verify-otp.php" -> {
            val otp = w.collegeOtps[me.id]
            checkOtp(otp, req.str("otp"), "Request a verification code first.")
            me.collegeEmail = otp!!.to
            me.collegeVerified = true
            w.collegeOtps.remove(me.id)
            ok("message" to "College email verified.", "next_step" to nextStep(me))
        }

        // ---- posts, saved, likes, comments ----
        "GET posts/feed.php" -> {
            val author = req.long("user_id").takeIf { it > 0 } ?: req.long("author_id").takeIf { it > 0 }
            val visible = w.posts.values.filter { canSee(me.id, it) && (author == null || it.authorId == author) }
            val (items, pagination) = page(visible.sortedByDescending { it.id }, req.long("before_id"), req.int("limit", 10)) { it.id }
            ok("posts" to arr(items.map { postJson(it, me.id) }), "pagination" to pagination)
        }
        "POST posts/create.php" -> {
            val caption = req.str("caption")
            val visibility = req.str("visibility").ifBlank { "college" }
            val files = req.parts.filter { it.fileName != null }
            if (visibility !in VISIBILITIES) throw Fail(422, "Choose who can see this post.")
            if (files.isEmpty() || files.size > 10) throw Fail(422, "Add between 1 and 10 photos.")
            if (caption.length > 2200) throw Fail(422, "Captions can have at most 2200 characters.")
            val media = files.map {
                storeMedia("posts", it.contentType, it.bytes, it.fileName) to (if (it.contentType?.startsWith("video/") == true) "video" else "image")
            }
            val post = Post(w.nextId(), me.id, caption, visibility, media, now).also { w.posts[it.id] = it }
            ok("message" to "Post published.", "post_id" to post.id, "post" to postJson(post, me.id))
        }
        "POST posts/delete.php" -> {
            val post = w.posts[req.long("post_id")] ?: throw Fail(404, "Post not found.")
            if (post.authorId != me.id) throw Fail(403, "You can only delete your own posts.")
            w.posts.remove(post.id)
            w.comments.removeAll { it.postId == post.id }
            w.notices.removeAll { it.postId == post.id }
            ok("message" to "Post deleted.")
        }
        "GET saved/list.php", "GET posts/saved.php" -> {
            val saved = w.posts.values.filter { me.id in it.saves && canSee(me.id, it) }.sortedByDescending { it.id }
            val (items, pagination) = page(saved, req.long("before_id"), req.int("limit", 30)) { it.id }
            ok("posts" to arr(items.map { postJson(it, me.id) }), "pagination" to pagination)
        }
        "POST saved/save.php", "POST saved/unsave.php" -> {
            val post = visiblePost(req, me.id)
            val saved = req.path == "saved/save.php"
            if (saved) post.saves += me.id else post.saves -= me.id
            ok("saved" to saved, "post_id" to post.id, "message" to if (saved) "Post saved." else "Post removed from saved.")
        }
        "GET likes/list.php" -> {
            val post = visiblePost(req, me.id)
            val users = post.likes.filter { !w.hidden(me.id, it) }.mapNotNull { w.accounts[it] }
            ok(
                "post_id" to post.id, "likes_count" to post.likes.size, "liked_by_me" to (me.id in post.likes),
                "users" to arr(users.map { brief(it).put("mine", it.id == me.id).put("is_following", (me.id to it.id) in w.follows) })
            )
        }
        "POST likes/like.php", "POST likes/unlike.php" -> {
            val post = visiblePost(req, me.id)
            val liked = req.path == "likes/like.php"
            if (!liked) post.likes -= me.id else if (post.likes.add(me.id) && post.authorId != me.id) {
                notify(post.authorId, "like", "New like", "liked your post.", actor = me.id, postId = post.id)
            }
            ok("liked" to liked, "likes_count" to post.likes.size, "post_id" to post.id)
        }
        "GET comments/list.php" -> {
            val post = visiblePost(req, me.id)
            val all = w.comments.filter { it.postId == post.id && !w.hidden(me.id, it.userId) }.sortedByDescending { it.id }
            val (items, pagination) = page(all, req.long("before_id"), req.int("limit", 30)) { it.id }
            ok(
                "post_id" to post.id, "is_post_owner" to (post.authorId == me.id), "comments_enabled" to true,
                "comments_count" to all.size, "comments" to arr(items.map { commentJson(it, me.id, post) }), "pagination" to pagination
            )
        }
        "POST comments/create.php" -> {
            val post = visiblePost(req, me.id)
            val text = req.str("comment")
            if (text.isEmpty() || text.length > 1000) throw Fail(422, "Comments must have 1 to 1000 characters.")
            val comment = Comment(w.nextId(), post.id, me.id, text, now).also { w.comments += it }
            if (post.authorId != me.id) notify(post.authorId, "comment", "New comment", "commented on your post.", actor = me.id, postId = post.id)
            ok("message" to "Comment added.", "comment" to commentJson(comment, me.id, post), "comments_count" to w.comments.count { it.postId == post.id })
        }
        "POST comments/delete.php" -> {
            val comment = w.comments.firstOrNull { it.id == req.long("comment_id") } ?: throw Fail(404, "Comment not found.")
            if (comment.userId != me.id && w.posts[comment.postId]?.authorId != me.id) throw Fail(403, "You can only delete your own comments.")
            w.comments.remove(comment)
            ok("message" to "Comment deleted.", "comments_count" to w.comments.count { it.postId == comment.postId })
        }

        // ---- safety, follow ----
        "POST safety/report.php" -> {
            val type = req.str("target_type")
            val targetId = when (type) {
                "post" -> req.long("post_id").also { if (it !in w.posts) throw Fail(404, "Post not found.") }
                "user" -> otherUser(req.long("user_id"), me).id
                else -> throw Fail(422, "Unknown report target.")
            }
            if (req.str("reason").isEmpty()) throw Fail(422, "Choose a reason for the report.")
            if (w.reports.any { it.reporter == me.id && it.targetType == type && it.targetId == targetId }) {
                throw Fail(409, "You have already reported this $type.")
            }
            w.reports += Report(me.id, type, targetId, req.str("reason"), req.str("description").ifEmpty { null })
            ok("message" to "Report submitted. Our moderation team will review it.")
        }
        "POST safety/block-user.php" -> {
            val other = otherUser(req.long("user_id"), me)
            w.blocks.putIfAbsent(me.id to other.id, now)
            w.follows.removeAll { it == (me.id to other.id) || it == (other.id to me.id) }
            ok("message" to "${other.name} is blocked.")
        }
        "POST safety/unblock-user.php" -> {
            w.blocks.remove(me.id to req.long("user_id"))
            ok("message" to "User unblocked.")
        }
        "GET safety/blocked-users.php" -> ok("users" to arr(w.blocks.filterKeys { it.first == me.id }.mapNotNull { (pair, at) ->
            w.accounts[pair.second]?.let { brief(it).put("blocked_at", iso(at)) }
        }))
        "POST follow/follow.php" -> {
            val other = otherUser(req.long("user_id"), me)
            if (w.hidden(me.id, other.id)) throw Fail(403, "You can't follow this user.")
            if (w.follows.add(me.id to other.id)) notify(other.id, "follow", "New follower", "started following you.", actor = me.id)
            ok("message" to "You are following ${other.name}.", "is_following" to true, "followers_count" to w.follows.count { it.second == other.id })
        }
        "POST follow/unfollow.php" -> {
            w.follows.remove(me.id to req.long("user_id"))
            ok("message" to "Unfollowed.", "is_following" to false, "followers_count" to w.follows.count { it.second == req.long("user_id") })
        }
        "GET follow/followers.php", "GET follow/following.php" -> {
            val target = req.long("user_id").takeIf { it > 0 } ?: me.id
            if (target !in w.accounts) throw Fail(404, "User not found.")
            val followers = req.path == "follow/followers.php"
            val ids = w.follows.filter { if (followers) it.second == target else it.first == target }.map { if (followers) it.first else it.second }
            val users = ids.filter { !w.hidden(me.id, it) }.mapNotNull { w.accounts[it] }
            ok((if (followers) "followers" else "following") to arr(users.map { followJson(it, me.id) }))
        }

        // ---- profile ----
        "GET profile/photos.php" -> {
            val owner = req.long("user_id").takeIf { it > 0 } ?: me.id
            val photos = if (w.hidden(me.id, owner)) emptyList() else w.photos.filter { it.userId == owner }
            ok("photos" to arr(photos.map { photoJson(it) }))
        }
        "POST profile/upload-profile-photo.php" -> {
            me.photo = storeUpload(req, "profile")
            ok("message" to "Profile photo updated.", "profile_photo" to me.photo, "url" to me.photo, "next_step" to nextStep(me))
        }
        "POST profile/upload-gallery-photo.php" -> {
            if (w.photos.count { it.userId == me.id } >= GALLERY_MAX) throw Fail(422, "You can have at most $GALLERY_MAX gallery photos.")
            val photo = Photo(w.nextId(), me.id, storeUpload(req, "gallery")).also { w.photos += it }
            ok("message" to "Photo added to your gallery.", "photo" to photoJson(photo), "id" to photo.id, "path" to photo.path)
        }
        "POST profile/delete-gallery-photo.php" -> {
            val photo = w.photos.firstOrNull { it.id == req.long("photo_id") } ?: throw Fail(404, "Photo not found.")
            if (photo.userId != me.id) throw Fail(403, "You can only delete your own photos.")
            w.photos.remove(photo)
            ok("message" to "Photo removed from your gallery.")
        }
        "GET profile/identity.php" -> if (!req.query.containsKey("username")) ok("identity" to identityJson(me)) else {
            val username = req.str("username").removePrefix("@")
            val (available, message) = when {
                !USERNAME.matches(username) -> false to "Use 3-30 letters, numbers, dots or underscores."
                usernameTaken(username, me.id) -> false to "This username is already taken."
                else -> true to "Username is available."
            }
            ok("available" to available, "message" to message, "field" to "username")
        }
        "POST profile/identity.php" -> {
            val username = req.str("username").removePrefix("@")
            checkIdentity(req.str("name"), username)
            if (usernameTaken(username, me.id)) throw Fail(409, "This username is already taken.", obj("field" to "username"))
            me.name = req.str("name")
            me.username = username
            ok("message" to "Name and username updated.", "identity" to identityJson(me))
        }
        "GET profile/interests.php" -> ok(
            "interests" to arr(INTERESTS.mapIndexed { i, (id, name) ->
                obj("id" to id, "name" to name, "icon" to INTEREST_ICONS[i], "selected" to (id in me.interests))
            }),
            "selected_count" to me.interests.size, "minimum_required" to MIN_INTERESTS, "maximum_allowed" to MAX_INTERESTS
        )
        "POST profile/save-interests.php" -> {
            val array = req.json.optJSONArray("interest_ids") ?: throw Fail(422, "Choose your interests.")
            val ids = (0 until array.length()).map { array.optLong(it) }.distinct()
            if (ids.any { id -> INTERESTS.none { it.first == id } }) throw Fail(422, "Unknown interest.")
            if (ids.size !in MIN_INTERESTS..MAX_INTERESTS) throw Fail(422, "Choose between $MIN_INTERESTS and $MAX_INTERESTS interests.")
            me.interests = ids
            ok("message" to "Interests saved.", "selected_count" to ids.size, "next_step" to nextStep(me))
        }
        "POST profile/toggle-discoverable.php" -> {
            val key = listOf("is_discoverable", "discoverable", "status", "state", "value", "enabled").firstOrNull { req.json.has(it) }
                ?: throw Fail(422, "Missing is_discoverable.")
            me.discoverable = req.json.optBoolean(key)
            ok("message" to "Privacy settings updated.", "user" to obj("id" to me.id, "is_discoverable" to me.discoverable))
        }
        "GET profile/status.php" -> ok(
            "next_step" to nextStep(me), "college_id" to me.collegeId, "college_name" to collegeOf(me.collegeId)?.getString("name")
        )
        "POST profile/update.php" -> {
            val year = req.json.optInt("academic_year")
            val gender = req.str("gender").lowercase()
            val bio = req.str("bio")
            if (req.str("course").isEmpty()) throw Fail(422, "Enter your course.", obj("field" to "course"))
            if (year !in 1..8) throw Fail(422, "Choose your academic year.", obj("field" to "academic_year"))
            if (gender.isEmpty()) throw Fail(422, "Choose your gender.", obj("field" to "gender"))
            if (bio.length > 500) throw Fail(422, "Your bio can have at most 500 characters.", obj("field" to "bio"))
            me.course = req.str("course")
            me.year = year
            me.gender = gender
            me.bio = bio
            ok("message" to "Profile details saved.", "next_step" to nextStep(me))
        }

        // ---- notifications ----
        "GET notifications/list.php" -> {
            val mine = w.notices.filter { it.to == me.id && (it.actor == null || !w.hidden(me.id, it.actor)) }.sortedByDescending { it.id }
            val (items, pagination) = page(mine, req.long("before_id"), req.int("limit", 30)) { it.id }
            ok("notifications" to arr(items.map { noticeJson(it) }), "unread_count" to mine.count { !it.read }, "pagination" to pagination)
        }
        "POST notifications/read.php" -> {
            val id = req.long("notification_id").takeIf { it > 0 } ?: req.long("id")
            val notice = w.notices.firstOrNull { it.id == id && it.to == me.id } ?: throw Fail(404, "Notification not found.")
            notice.read = true
            ok("unread_count" to w.notices.count { it.to == me.id && !it.read })
        }
        "POST notifications/read-all.php" -> {
            w.notices.filter { it.to == me.id }.forEach { it.read = true }
            ok("unread_count" to 0)
        }

        // ---- stories ----
        "GET stories/feed.php" -> {
            val byUser = w.stories.values.filter { it.expiresAt > now && canSee(me.id, it.userId, it.visibility) }.groupBy { it.userId }
            val others = byUser.filterKeys { it != me.id }.entries.sortedWith(
                compareByDescending<Map.Entry<Long, List<Story>>> { e -> e.value.any { me.id !in it.views } }.thenByDescending { e -> e.value.maxOf { it.id } }
            )
            ok(
                "your_story" to byUser[me.id]?.let { storyGroup(me, it, me.id) },
                "groups" to arr(others.map { storyGroup(w.accounts.getValue(it.key), it.value, me.id) })
            )
        }
        "POST stories/create.php" -> {
            val type = req.str("type").lowercase()
            val visibility = req.str("visibility").ifBlank { "college" }
            val text = req.str("text_content").ifEmpty { null }
            val file = req.parts.firstOrNull { it.fileName != null }
            if (type !in setOf("image", "video", "text") || visibility !in VISIBILITIES) throw Fail(422, "Unknown story type or audience.")
            if (type == "text" && text == null) throw Fail(422, "Write something for your text story.")
            if (type != "text" && file == null) throw Fail(422, "Choose a photo or video for your story.")
            val background = req.str("background_style").ifEmpty { if (type == "text") "gradient_purple" else null }
            val media = file?.let { storeMedia("stories", it.contentType, it.bytes, it.fileName) }
            val story = Story(w.nextId(), me.id, type, visibility, text, background, media, now, now + STORY_TTL_S * 1000).also { w.stories[it.id] = it }
            ok("message" to "Story shared.", "story" to storyJson(story, me.id))
        }
        "POST stories/delete.php" -> {
            val story = w.stories[req.long("story_id")] ?: throw Fail(404, "Story not found.")
            if (story.userId != me.id) throw Fail(403, "You can only delete your own stories.")
            w.stories.remove(story.id)
            ok("message" to "Story deleted.")
        }
        "POST stories/view.php" -> {
            val story = visibleStory(req, me.id)
            if (story.userId != me.id) story.views.putIfAbsent(me.id, now)
            ok("views_count" to story.views.size)
        }
        "POST stories/like.php" -> {
            val story = visibleStory(req, me.id)
            if (story.likes.remove(me.id) == null) {
                story.likes[me.id] = now
                if (story.userId != me.id) notify(story.userId, "story_like", "New like", "liked your story.", actor = me.id)
            }
            ok("liked" to (me.id in story.likes), "likes_count" to story.likes.size)
        }
        "GET stories/engagement.php" -> {
            val story = visibleStory(req, me.id)
            val owner = story.userId == me.id
            fun people(map: Map<Long, Long>, key: String) =
                arr(if (!owner) emptyList() else map.mapNotNull { (id, at) -> w.accounts[id]?.let { brief(it).put(key, iso(at)) } })
            ok(
                "is_owner" to owner, "liked_by_me" to (me.id in story.likes), "views_count" to story.views.size,
                "likes_count" to story.likes.size, "viewers" to people(story.views, "viewed_at"), "likers" to people(story.likes, "liked_at")
            )
        }

        // ---- matches, crush, chat, discover ----
        "GET matches/list.php" -> {
            val mine = w.matches.filter { (it.a == me.id || it.b == me.id) && !w.hidden(me.id, it.other(me.id)) }.sortedByDescending { it.id }
            ok("matches" to arr(mine.map { m ->
                val other = w.accounts.getValue(m.other(me.id))
                obj(
                    "id" to m.id, "match_id" to m.id, "matched_at" to iso(m.at), "last_message" to lastMessage(me.id, other.id)?.text,
                    "user" to brief(other).put("college", collegeRef(other)).put("course", other.course)
                        .put("academic_year", other.year).put("age", other.age).put("bio", other.bio)
                )
            }))
        }
        "POST crush/send.php" -> {
            val other = otherUser(req.long("user_id"), me)
            if (w.hidden(me.id, other.id)) throw Fail(403, "You can't send a crush to this user.")
            val isNew = w.crushes.add(me.id to other.id)
            var match = w.matchOf(me.id, other.id)
            if (match == null && (other.id to me.id) in w.crushes) {
                match = Match(w.nextId(), other.id, me.id, now).also { w.matches += it }
                notify(other.id, "match", "It's a match!", "and you matched! Say hello 💗", actor = me.id, matchId = match.id)
                notify(me.id, "match", "It's a match!", "and you matched! Say hello 💗", actor = other.id, matchId = match.id)
            } else if (match == null && isNew) {
                // The crush stays secret: the notice names no sender.
                notify(other.id, "crush", "Secret crush", "sent you a secret crush 💗")
            }
            if (match != null) {
                ok(
                    "message" to "It's a match! 💗", "is_match" to true, "match_id" to match.id, "crush_status" to "matched",
                    "matched_user" to studentJson(other, me.id)
                )
            } else {
                ok("message" to if (isNew) "Secret crush sent 💗" else "You already sent a secret crush.", "crush_status" to "sent")
            }
        }
        "GET chat/direct-conversations.php" -> {
            val partners = w.messages.filter { it.from == me.id || it.to == me.id }.sortedByDescending { it.id }
                .map { if (it.from == me.id) it.to else it.from }.distinct().filter { it in w.accounts && !w.hidden(me.id, it) }
            ok("conversations" to arr(partners.map { id ->
                obj(
                    "user" to chatUser(w.accounts.getValue(id)), "last_message" to lastMessage(me.id, id)?.let { messageJson(it, me.id) },
                    "unread_count" to w.messages.count { it.from == id && it.to == me.id && !it.read }, "permission" to permission(me.id, id)
                )
            }))
        }
        "GET chat/direct-thread.php" -> {
            val other = otherUser(req.long("user_id"), me)
            if (w.hidden(me.id, other.id)) throw Fail(404, "User not found.")
            val thread = w.messages.filter { (it.from == me.id && it.to == other.id) || (it.from == other.id && it.to == me.id) }
            ok("user" to chatUser(other), "messages" to arr(thread.map { messageJson(it, me.id) }), "permission" to permission(me.id, other.id))
        }
        "POST chat/direct-send.php" -> {
            val other = otherUser(req.long("user_id"), me)
            if (w.hidden(me.id, other.id)) throw Fail(403, "You can't message this user.")
            val text = req.str("message")
            if (text.isEmpty() || text.length > 2000) throw Fail(422, "Messages must have 1 to 2000 characters.")
            val before = permission(me.id, other.id)
            if (!before.getBoolean("allowed")) throw Fail(429, before.getString("message"), obj("permission" to before))
            val message = Message(w.nextId(), me.id, other.id, text, now).also { w.messages += it }
            notify(other.id, "message", "New message", "sent you a message.", actor = me.id)
            ok("message" to "Message sent.", "message_id" to message.id, "id" to message.id, "permission" to permission(me.id, other.id))
        }
        "POST chat/direct-mark-read.php" -> {
            w.messages.filter { it.from == req.long("user_id") && it.to == me.id }.forEach { it.read = true }
            ok("message" to "Marked as read.")
        }
        "GET discover/list.php" -> {
            val limit = req.int("limit", 50).coerceIn(1, 100)
            // The viewer is listed too, and a user with Discover off only to their followers.
            val students = w.accounts.values.filter {
                (it.id == me.id || it.discoverable || (me.id to it.id) in w.follows) && !w.hidden(me.id, it.id)
            }.sortedByDescending { it.id }
            val shown = students.take(limit)
            val more = students.size > limit
            ok(
                "students" to arr(shown.map { studentJson(it, me.id) }), "has_more" to more,
                "next_cursor" to shown.lastOrNull()?.id?.toString()?.takeIf { more }
            )
        }
        else -> throw Fail(404, "Not found.")
    }
}

// ---- rules ----

/** The onboarding step the account is at, in the order of the app's onboarding screens. */
internal fun StubBackend.nextStep(u: Account): String = when {
    u.collegeId == null -> "select_college"
    !u.collegeVerified -> "verify_college"
    u.course == null || u.year == null || u.gender == null -> "profile_details"
    u.photo == null -> "profile_photo"
    u.interests.size < MIN_INTERESTS -> "interests"
    else -> "discover"
}

private fun StubBackend.newOtp(to: String, purpose: String): Otp {
    val at = now()
    return Otp(to, sendCode(to, purpose), at, at + CODE_TTL_S * 1000)
}

/** Answers 429 with retry_after while the previous code is inside its resend cooldown. */
private fun StubBackend.waitResend(otp: Otp, extra: JSONObject = JSONObject()) {
    val wait = (otp.sentAt + RESEND_S * 1000 - now() + 999) / 1000
    if (wait > 0) {
        throw Fail(429, "A code was just sent. You can ask for another in $wait seconds.", extra.put("retry_after", wait).put("resend_available_in", wait))
    }
}

private fun StubBackend.checkOtp(otp: Otp?, code: String, missing: String) {
    if (otp == null) throw Fail(404, missing)
    if (now() > otp.expiresAt) throw Fail(410, "This code has expired. Please request a new one.")
    if (code != otp.code) throw Fail(400, "Incorrect code. Please check it and try again.")
}

private fun checkIdentity(name: String, username: String) {
    if (name.length !in 2..100) throw Fail(422, "Enter your name (2 to 100 characters).", obj("field" to "name"))
    if (!USERNAME.matches(username)) throw Fail(422, "Usernames use 3-30 letters, numbers, dots or underscores.", obj("field" to "username"))
}

private fun checkNewPassword(password: String, confirm: String, code: Int): String {
    if (password.length < 8) throw Fail(code, "The new password must be at least 8 characters.")
    if (password != confirm) throw Fail(code, "The passwords do not match.")
    return password
}

private fun StubBackend.usernameTaken(username: String, me: Long) =
    world.accounts.values.any { it.id != me && it.username.equals(username, ignoreCase = true) }

private fun StubBackend.otherUser(id: Long, me: Account): Account {
    if (id == me.id) throw Fail(422, "You can't do that to your own account.")
    return world.accounts[id] ?: throw Fail(404, "User not found.")
}

private fun StubBackend.collegeOf(id: Long?): JSONObject? = colleges.firstOrNull { it.getLong("id") == id }

private fun StubBackend.canSee(me: Long, owner: Long, visibility: String): Boolean =
    owner == me || (!world.hidden(me, owner) && (visibility == "public" || world.accounts[me]?.collegeId == world.accounts[owner]?.collegeId))

private fun StubBackend.canSee(me: Long, post: Post) = canSee(me, post.authorId, post.visibility)

private fun StubBackend.visiblePost(req: Req, me: Long): Post =
    world.posts[req.long("post_id")]?.takeIf { canSee(me, it) } ?: throw Fail(404, "Post not found.")

private fun StubBackend.visibleStory(req: Req, me: Long): Story =
    world.stories[req.long("story_id")]?.takeIf { it.expiresAt > now() && canSee(me, it.userId, it.visibility) }
        ?: throw Fail(404, "This story is no longer available.")

private fun StubBackend.storeUpload(req: Req, folder: String): String {
    val file = req.parts.firstOrNull { it.name == "photo" && it.fileName != null } ?: throw Fail(422, "Choose a photo to upload.")
    if (file.contentType?.startsWith("image/") == false) throw Fail(422, "Only images can be uploaded.")
    return storeMedia(folder, file.contentType, file.bytes, file.fileName)
}

private fun <T> page(items: List<T>, beforeId: Long, limit: Int, id: (T) -> Long): Pair<List<T>, JSONObject> {
    val older = items.filter { beforeId <= 0 || id(it) < beforeId }
    val shown = older.take(limit.coerceIn(1, 100))
    val more = older.size > shown.size
    return shown to obj("has_more" to more, "next_before_id" to shown.lastOrNull()?.let(id)?.takeIf { more }, "limit" to limit)
}

private fun StubBackend.notify(
    to: Long, type: String, title: String, message: String, actor: Long? = null, postId: Long? = null, matchId: Long? = null
) {
    world.notices += Notice(world.nextId(), to, type, title, message, now(), actor, postId, matchId)
}

private fun StubBackend.lastMessage(a: Long, b: Long): Message? =
    world.messages.lastOrNull { (it.from == a && it.to == b) || (it.from == b && it.to == a) }

/** Starter chat allows STARTER_MAX messages from each side before a match; a match lifts the limit. */
private fun StubBackend.permission(me: Long, other: Long): JSONObject {
    if (world.matchOf(me, other) != null) return obj("mode" to "match", "allowed" to true, "message" to "Mutual Crush · Unlimited chat 💗")
    val remaining = (STARTER_MAX - world.messages.count { it.from == me && it.to == other }).coerceAtLeast(0)
    val message = if (remaining > 0) "Starter chat · $remaining of $STARTER_MAX messages left" else "Starter messages used. Match to keep chatting."
    return obj("mode" to "starter", "allowed" to (remaining > 0), "remaining" to remaining, "max" to STARTER_MAX, "message" to message)
}

private fun StubBackend.deleteAccount(id: Long) {
    val w = world
    w.accounts.remove(id)
    w.tokens.values.removeAll { it == id }
    w.posts.values.removeAll { it.authorId == id }
    w.posts.values.forEach { it.likes -= id; it.saves -= id }
    w.comments.removeAll { it.userId == id || it.postId !in w.posts }
    w.stories.values.removeAll { it.userId == id }
    w.stories.values.forEach { it.views.remove(id); it.likes.remove(id) }
    w.messages.removeAll { it.from == id || it.to == id }
    w.notices.removeAll { it.to == id || it.actor == id }
    w.matches.removeAll { it.a == id || it.b == id }
    w.photos.removeAll { it.userId == id }
    w.follows.removeAll { it.first == id || it.second == id }
    w.blocks.keys.removeAll { it.first == id || it.second == id }
    w.crushes.removeAll { it.first == id || it.second == id }
    w.collegeOtps.remove(id)
    w.resets.removeAll { it.userId == id }
}

// ---- JSON views ----

private fun StubBackend.collegeRef(u: Account): JSONObject? = collegeOf(u.collegeId)?.let {
    obj("id" to it.getLong("id"), "name" to it.getString("name"), "short_name" to it.getString("short_name"), "city" to it.optString("city"))
}

private fun StubBackend.shortCollege(u: Account): String? = collegeOf(u.collegeId)?.getString("short_name")

private fun StubBackend.verification(u: Account) = when {
    u.collegeVerified -> "verified"
    u.id in world.collegeOtps -> "pending"
    else -> "unverified"
}

private fun photoJson(p: Photo) = obj("id" to p.id, "path" to p.path, "user_id" to p.userId)

private fun brief(u: Account) = obj(
    "id" to u.id, "name" to u.name, "username" to u.username, "profile_photo" to u.photo, "is_college_verified" to u.collegeVerified
)

private fun StubBackend.counts(u: Account, json: JSONObject) = json
    .put("posts_count", world.posts.values.count { it.authorId == u.id })
    .put("followers_count", world.follows.count { it.second == u.id })
    .put("following_count", world.follows.count { it.first == u.id })

private fun StubBackend.meJson(u: Account): JSONObject {
    val college = collegeOf(u.collegeId)?.let {
        JSONObject(it.toString()).put("email", u.collegeEmail).put("is_verified", u.collegeVerified).put("verification_status", verification(u))
    }
    return counts(u, obj(
        "id" to u.id, "name" to u.name, "username" to u.username, "email" to u.email, "college_email" to u.collegeEmail,
        "college" to college, "course" to u.course, "academic_year" to u.year, "gender" to u.gender, "profile_photo" to u.photo,
        "bio" to u.bio, "date_of_birth" to u.dateOfBirth, "age" to u.age, "is_college_verified" to u.collegeVerified,
        "verification_status" to verification(u), "interests" to arr(interestNames(u)),
        "photos" to arr(world.photos.filter { it.userId == u.id }.map { photoJson(it) }),
        "is_email_verified" to true, "is_profile_completed" to (nextStep(u) == "discover"), "is_discoverable" to u.discoverable
    ))
}

private fun interestNames(u: Account) = u.interests.mapNotNull { id -> INTERESTS.firstOrNull { it.first == id }?.second }

private fun StubBackend.identityJson(u: Account) = obj(
    "id" to u.id, "name" to u.name, "username" to u.username, "email" to u.email, "college_email" to u.collegeEmail,
    "college_verified" to u.collegeVerified, "gender" to u.gender, "verification_status" to verification(u),
    "college" to collegeOf(u.collegeId)?.let {
        JSONObject(it.toString()).put("email", u.collegeEmail).put("verification_status", verification(u)).put("is_verified", if (u.collegeVerified) 1 else 0)
    }
)

private fun StubBackend.studentJson(u: Account, me: Long): JSONObject {
    val match = world.matchOf(me, u.id)
    val sent = (me to u.id) in world.crushes
    return counts(u, obj(
        "id" to u.id, "name" to u.name, "username" to u.username, "profile_photo" to u.photo, "college" to collegeRef(u),
        "course" to u.course, "academic_year" to u.year, "age" to u.age, "bio" to u.bio, "interests" to arr(interestNames(u)),
        "photos" to arr(world.photos.filter { it.userId == u.id }.map { photoJson(it) }), "is_college_verified" to u.collegeVerified,
        "is_following" to ((me to u.id) in world.follows), "is_matched" to (match != null),
        "crush_status" to (if (match != null) "matched" else if (sent) "sent" else null), "crush_sent" to sent,
        // match_id only when matched: the app takes the key's presence as a match.
        "matched_at" to match?.let { iso(it.at) }, "match_id" to match?.id
    ))
}

private fun StubBackend.followJson(u: Account, me: Long) = brief(u)
    .put("college", shortCollege(u)).put("course", u.course).put("academic_year", u.year)
    .put("is_following", (me to u.id) in world.follows)

private fun StubBackend.postJson(p: Post, me: Long): JSONObject {
    val author = world.accounts.getValue(p.authorId)
    val comments = world.comments.filter { it.postId == p.id && !world.hidden(me, it.userId) }
    return obj(
        "id" to p.id, "caption" to p.caption, "visibility" to p.visibility, "created_at" to iso(p.at),
        "author" to obj(
            "id" to author.id, "name" to author.name, "username" to author.username, "profile_photo" to author.photo,
            "college" to collegeRef(author)
        ),
        "media" to arr(p.media.map { (path, type) -> obj("path" to path, "type" to type) }),
        "liked_by_me" to (me in p.likes), "saved_by_me" to (me in p.saves), "likes_count" to p.likes.size,
        "comments_count" to comments.size, "comments_enabled" to true,
        "comment_preview" to arr(comments.takeLast(2).map { c ->
            obj("id" to c.id, "text" to c.text, "user" to obj("id" to c.userId, "username" to world.accounts[c.userId]?.username))
        })
    )
}

private fun StubBackend.commentJson(c: Comment, me: Long, post: Post) = obj(
    "id" to c.id, "text" to c.text, "created_at" to iso(c.at), "mine" to (c.userId == me),
    "can_delete" to (c.userId == me || post.authorId == me), "user" to world.accounts[c.userId]?.let { brief(it) }
)

private fun StubBackend.storyUser(u: Account) =
    obj("id" to u.id, "name" to u.name, "username" to u.username, "profile_photo" to u.photo, "college" to shortCollege(u))

private fun StubBackend.storyJson(s: Story, me: Long) = obj(
    "id" to s.id, "user_id" to s.userId, "type" to s.type, "media_path" to s.media, "text_content" to s.text,
    "background_style" to s.background, "visibility" to s.visibility, "created_at" to iso(s.at), "expires_at" to iso(s.expiresAt),
    "views_count" to s.views.size, "likes_count" to s.likes.size, "liked_by_me" to (me in s.likes),
    "viewed_by_me" to (s.userId == me || me in s.views), "author" to world.accounts[s.userId]?.let { storyUser(it) }
)

private fun StubBackend.storyGroup(u: Account, stories: List<Story>, me: Long) = obj(
    "user" to storyUser(u), "stories" to arr(stories.sortedBy { it.id }.map { storyJson(it, me) }),
    "has_unviewed" to stories.any { it.userId != me && me !in it.views }, "is_me" to (u.id == me)
)

private fun StubBackend.chatUser(u: Account) = brief(u)
    .put("college", collegeOf(u.collegeId)?.let { obj("short_name" to it.getString("short_name"), "name" to it.getString("name")) })

private fun messageJson(m: Message, me: Long) = obj(
    "id" to m.id, "sender_id" to m.from, "receiver_id" to m.to, "message" to m.text, "mine" to (m.from == me),
    "is_read" to m.read, "created_at" to iso(m.at)
)

private fun StubBackend.noticeJson(n: Notice) = obj(
    "id" to n.id, "type" to n.type, "title" to n.title, "message" to n.message, "is_read" to n.read, "created_at" to iso(n.at),
    "actor" to n.actor?.let { world.accounts[it] }?.let { brief(it) }, "user_id" to n.actor, "post_id" to n.postId, "match_id" to n.matchId
)
