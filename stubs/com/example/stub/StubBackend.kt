/*
 * StubBackend is a stand-in for the app's PHP backend (every *.php path of CrushApiService), kept in
 * memory, for the tests and the start command. It runs in-process on 127.0.0.1 at a free port
 * (MockWebServer with its own Dispatcher) and does the work those endpoints do: accounts with
 * passwords, Bearer sessions, one-time codes (random, put in an outbox, never a fixed code),
 * onboarding, posts, comments, stories, follows, blocks, reports, secret crushes, matches, direct
 * chat and notifications. Uploaded files are kept in memory and served back under /uploads/.
 * The endpoints themselves are in StubEndpoints.kt; the colleges come from stubs/colleges.json.
 */
package com.example.stub

import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ConcurrentHashMap

/** A code the stand-in "sent" by email: purpose is "registration", "college_email" or "password_reset". */
data class SentCode(val to: String, val purpose: String, val code: String, val sentAt: Long)

/** One request as the endpoints see it; userId is the caller when the Bearer token is known. */
class Req(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val json: JSONObject,
    val parts: List<Part>,
    val userId: Long?,
    val token: String? = null
)

/** One part of a multipart body. */
class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

class Res(val code: Int, val json: JSONObject)

/** Thrown by an endpoint to answer with an error status and {success:false,message,...extra}. */
class Fail(val code: Int, message: String, val extra: JSONObject = JSONObject()) : Exception(message)

class StubBackend private constructor() {

    private val server = MockWebServer()
    internal val random = SecureRandom()
    internal val colleges: List<JSONObject> = loadColleges()
    internal var world = World()
    private var clockOffsetMs = 0L

    /** Base of the API, e.g. "http://127.0.0.1:PORT/api/". */
    val apiBaseUrl: String get() = "http://127.0.0.1:${server.port}/api/"
    val mediaBaseUrl: String get() = "http://127.0.0.1:${server.port}"

    /** Every code sent since the last reset, oldest first. */
    val outbox: List<SentCode> get() = synchronized(this) { world.outbox.toList() }

    /** The newest code sent to this address (case-insensitive), or null. */
    fun lastCode(to: String): String? = synchronized(this) {
        world.outbox.lastOrNull { it.to.equals(to, ignoreCase = true) }?.code
    }

    /** Drops all state (accounts, sessions, content, outbox); the server and its port stay. */
    fun reset() = synchronized(this) {
        world = World()
        clockOffsetMs = 0L
        unavailable = false
        hold = null
        nextAnswers.clear()
    }

    /** While true, every API call answers 503, as a backend that is down would. */
    @Volatile var unavailable = false

    /**
     * The next API call to this path (e.g. "posts/feed.php") waits until the latch opens, so a later
     * call can overtake it; null again once a call has taken it.
     */
    @Volatile var hold: Pair<String, CountDownLatch>? = null

    /**
     * Answers given once, by path as in CrushApiService, in place of the endpoint's own: for replies
     * the stand-in never makes itself, such as a 200 whose body says success false.
     */
    val nextAnswers = ConcurrentHashMap<String, Res>()

    /** Moves the stand-in's clock forward, e.g. past a code's expiry or a resend cooldown. */
    fun advanceClock(seconds: Long) = synchronized(this) { clockOffsetMs += seconds * 1000 }

    /**
     * Creates an account directly in state. With onboarded = true it has a verified college, profile
     * details, a photo and three interests, so profile/status says "discover".
     */
    fun createUser(
        username: String,
        password: String = DEFAULT_PASSWORD,
        onboarded: Boolean = true,
        name: String = username.replaceFirstChar { it.uppercase() },
        email: String = "$username@mail.example"
    ): Long = synchronized(this) {
        val user = world.addAccount(name, username, email, password, "2000-01-01")
        if (onboarded) {
            val college = colleges.first()
            user.collegeId = college.getLong("id")
            user.collegeEmail = "$username@" + college.getString("email_domain")
            user.collegeVerified = true
            user.course = "Computer Science"
            user.year = 2
            user.gender = "other"
            user.photo = storeMedia("profile", "image/png", Base64.getDecoder().decode(TINY_PNG))
            user.interests = INTERESTS.take(MIN_INTERESTS).map { it.first }
        }
        user.id
    }

    /** Opens a session for the account, as a login would, and returns its Bearer token. */
    fun signIn(userId: Long): String = synchronized(this) { randomToken().also { world.tokens[it] = userId } }

    /**
     * Calls an endpoint in-process as the given account (null = no session), with the path as in
     * CrushApiService, e.g.
     * call(bob, "POST", "crush/send.php", JSONObject().put("user_id", alice)). The path may carry a
     * query. Returns the response body; error bodies have success = false.
     */
    fun call(userId: Long?, method: String, path: String, body: JSONObject = JSONObject()): JSONObject {
        val query = path.substringAfter('?', "").split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        return handle(Req(method, path.substringBefore('?'), query, body, emptyList(), userId), userId != null).json
    }

    internal fun randomToken(): String =
        ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    internal fun now(): Long = System.currentTimeMillis() + clockOffsetMs

    internal fun storeMedia(folder: String, contentType: String?, bytes: ByteArray, fileName: String? = null): String {
        val type = contentType ?: "application/octet-stream"
        val ext = fileName?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() && it.length <= 5 }
            ?: type.substringAfter('/').substringBefore(';').ifBlank { "bin" }
        val path = "uploads/$folder/${world.nextId()}.$ext"
        world.media[path] = type to bytes
        return path
    }

    /** Records a code as sent to the address and returns it: six random digits. */
    internal fun sendCode(to: String, purpose: String): String {
        val code = "%06d".format(random.nextInt(1_000_000))
        world.outbox += SentCode(to, purpose, code, now())
        println("[stub backend] $purpose code for $to: $code")
        return code
    }

    private fun handle(req: Req, authenticated: Boolean): Res = synchronized(this) {
        try {
            if (unavailable) throw Fail(503, "The service is unavailable right now.")
            if (!authenticated && routeNeedsSession(req.path)) {
                throw Fail(401, "Session expired. Please log in again.")
            }
            nextAnswers.remove(req.path) ?: route(req)
        } catch (f: Fail) {
            val body = JSONObject().put("success", false).put("message", f.message)
            f.extra.keys().forEach { body.put(it, f.extra.get(it)) }
            Res(f.code, body)
        } catch (e: Exception) {
            // A fault of the stand-in itself: shown in the test output and answered as a server error.
            e.printStackTrace()
            Res(500, JSONObject().put("success", false).put("message", "Server error: $e"))
        }
    }

    private fun routeNeedsSession(path: String) = path !in PUBLIC_PATHS

    private fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val fullPath = url.encodedPath
        if (fullPath.startsWith("/uploads/")) {
            val file = synchronized(this) { world.media[fullPath.removePrefix("/")] }
                ?: return MockResponse().setResponseCode(404)
            return MockResponse().setHeader("Content-Type", file.first).setBody(Buffer().write(file.second))
        }
        if (!fullPath.startsWith("/api/")) return json(Res(404, JSONObject().put("success", false).put("message", "Not found.")))
        synchronized(this) { hold?.takeIf { "/api/" + it.first == fullPath }?.also { hold = null } }?.second?.await()
        val contentType = request.getHeader("Content-Type").orEmpty()
        val bodyBytes = request.body.readByteArray()
        val parts = if (contentType.startsWith("multipart/")) readParts(bodyBytes, contentType) else emptyList()
        val json = if (contentType.startsWith("multipart/") || bodyBytes.isEmpty()) JSONObject() else try {
            JSONObject(String(bodyBytes, Charsets.UTF_8))
        } catch (e: Exception) {
            return json(Res(400, JSONObject().put("success", false).put("message", "Malformed JSON body.")))
        }
        val query = (0 until url.querySize).associate { url.queryParameterName(it) to url.queryParameterValue(it).orEmpty() }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer")?.trim()
        val userId = synchronized(this) { token?.let { world.tokens[it] } }
        return json(handle(Req(request.method ?: "GET", fullPath.removePrefix("/api/"), query, json, parts, userId, token), userId != null))
    }

    private fun json(res: Res) = MockResponse().setResponseCode(res.code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(res.json.toString())

    private fun readParts(body: ByteArray, contentType: String): List<Part> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return emptyList()
        val reader = MultipartReader(Buffer().write(body), boundary)
        val parts = mutableListOf<Part>()
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            parts += Part(name, fileName, part.headers["Content-Type"], part.body.readByteArray())
        }
        reader.close()
        return parts
    }

    private fun boot() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = this@StubBackend.dispatch(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("crush.api.baseUrl", apiBaseUrl)
        System.setProperty("crush.media.baseUrl", mediaBaseUrl)
    }

    companion object {
        const val DEFAULT_PASSWORD = "Passw0rd!"
        internal const val CODE_TTL_S = 600L
        internal const val RESEND_S = 60L
        internal const val STORY_TTL_S = 24 * 3600L
        internal const val STARTER_MAX = 2
        internal const val GALLERY_MAX = 4
        internal const val MIN_INTERESTS = 3
        internal const val MAX_INTERESTS = 8

        /** The interest catalogue: id, name, emoji. */
        internal val INTERESTS = listOf(
            1L to "Music", 2L to "Movies", 3L to "Travel", 4L to "Sports", 5L to "Reading", 6L to "Gaming",
            7L to "Photography", 8L to "Cooking", 9L to "Art", 10L to "Dance", 11L to "Coding", 12L to "Fitness"
        )
        internal val INTEREST_ICONS = listOf("🎵", "🎬", "✈️", "⚽", "📚", "🎮", "📷", "🍳", "🎨", "💃", "💻", "💪")

        private val PUBLIC_PATHS = setOf(
            "auth/register.php", "auth/verify-registration-otp.php", "auth/resend-registration-otp.php",
            "auth/login.php", "auth/forgot-password.php", "auth/verify-reset-otp.php", "auth/reset-password.php",
            "colleges/list.php"
        )

        private const val TINY_PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

        @Volatile
        private var running: StubBackend? = null

        /**
         * Starts the stand-in once per JVM (per class loader under Robolectric) and returns it; later
         * calls return the same running instance. Sets crush.api.baseUrl and crush.media.baseUrl.
         */
        @JvmStatic
        fun start(): StubBackend = running ?: synchronized(this) {
            running ?: StubBackend().also { it.boot(); running = it }
        }

        private fun loadColleges(): List<JSONObject> {
            val candidates = listOf(
                File(System.getProperty("user.dir"), "stubs/colleges.json"),
                File(StubBackend::class.java.protectionDomain?.codeSource?.location?.path ?: ".", "../../stubs/colleges.json")
            )
            val file = candidates.first { it.isFile }
            val array = JSONArray(file.readText())
            return (0 until array.length()).map { array.getJSONObject(it) }
        }
    }
}

// ---- state ----

internal class Account(
    val id: Long,
    var name: String,
    var username: String,
    var email: String,
    var password: String,
    val dateOfBirth: String
) {
    var collegeId: Long? = null
    var collegeEmail: String? = null
    var collegeVerified = false
    var course: String? = null
    var year: Int? = null
    var gender: String? = null
    var bio: String? = null
    var photo: String? = null
    var interests: List<Long> = emptyList()
    var discoverable = true

    val age: Int? get() = runCatching { Period.between(LocalDate.parse(dateOfBirth), LocalDate.now()).years }.getOrNull()
}

internal class Post(val id: Long, val authorId: Long, val caption: String, val visibility: String, val media: List<Pair<String, String>>, val at: Long) {
    val likes = LinkedHashSet<Long>()
    val saves = LinkedHashSet<Long>()
}

internal class Comment(val id: Long, val postId: Long, val userId: Long, val text: String, val at: Long)

internal class Story(
    val id: Long, val userId: Long, val type: String, val visibility: String, val text: String?,
    val background: String?, val media: String?, val at: Long, val expiresAt: Long
) {
    val views = LinkedHashMap<Long, Long>()
    val likes = LinkedHashMap<Long, Long>()
}

internal class Message(val id: Long, val from: Long, val to: Long, val text: String, val at: Long) {
    var read = false
}

internal class Notice(
    val id: Long, val to: Long, val type: String, val title: String, val message: String, val at: Long,
    val actor: Long? = null, val postId: Long? = null, val matchId: Long? = null
) {
    var read = false
}

internal class Match(val id: Long, val a: Long, val b: Long, val at: Long) {
    fun other(me: Long) = if (a == me) b else a
}

internal class Photo(val id: Long, val userId: Long, val path: String)

/** A code waiting to be entered: where it went, the code, when it was sent and when it expires. */
internal class Otp(val to: String, val code: String, val sentAt: Long, val expiresAt: Long)

internal class PendingSignup(val name: String, val username: String, val email: String, val password: String, val dateOfBirth: String, var otp: Otp)

internal class ResetRequest(val userId: Long, val token: String, val otp: Otp) {
    var passwordResetToken: String? = null
}

internal class Report(val reporter: Long, val targetType: String, val targetId: Long, val reason: String, val description: String?)

internal class World {
    private var seq = 0L
    fun nextId() = ++seq

    val outbox = mutableListOf<SentCode>()
    val accounts = LinkedHashMap<Long, Account>()
    val tokens = HashMap<String, Long>()
    val pendingSignups = HashMap<String, PendingSignup>()
    val collegeOtps = HashMap<Long, Otp>()
    val resets = mutableListOf<ResetRequest>()
    val posts = LinkedHashMap<Long, Post>()
    val comments = mutableListOf<Comment>()
    val stories = LinkedHashMap<Long, Story>()
    val messages = mutableListOf<Message>()
    val notices = mutableListOf<Notice>()
    val matches = mutableListOf<Match>()
    val photos = mutableListOf<Photo>()
    val reports = mutableListOf<Report>()
    val follows = LinkedHashSet<Pair<Long, Long>>()
    val blocks = LinkedHashMap<Pair<Long, Long>, Long>()
    val crushes = LinkedHashSet<Pair<Long, Long>>()
    val media = HashMap<String, Pair<String, ByteArray>>()

    fun addAccount(name: String, username: String, email: String, password: String, dob: String): Account {
        if (findByLogin(username) != null || findByLogin(email) != null) throw Fail(409, "Username or email already in use.")
        return Account(nextId(), name, username, email, password, dob).also { accounts[it.id] = it }
    }

    fun findByLogin(login: String): Account? = accounts.values.firstOrNull {
        it.email.equals(login, ignoreCase = true) || it.username.equals(login, ignoreCase = true)
    }

    /** True when either user has blocked the other: each disappears from the other's lists. */
    fun hidden(a: Long, b: Long) = blocks.containsKey(a to b) || blocks.containsKey(b to a)

    fun matchOf(a: Long, b: Long) = matches.firstOrNull { (it.a == a && it.b == b) || (it.a == b && it.b == a) }
}

// ---- JSON helpers ----

/** A JSON object of the pairs whose value is not null. */
internal fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply {
    pairs.forEach { (key, value) -> if (value != null) put(key, value) }
}

internal fun arr(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it) } }

internal fun iso(ms: Long): String = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()
