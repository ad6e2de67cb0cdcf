/*
 * Loads and sends direct messages for the chat screens, turning raw HTTP responses from the API
 * service into NetworkResult values. Each public method returns a cold flow that runs its requests
 * again on every collection, on the IO dispatcher. Every method except mark-read emits Loading
 * first and then one final Success or Error. The inbox load fetches direct conversations and the
 * matches list at the same time and merges them by the other user's id, so a match with no thread
 * still shows up. The current user's id comes from a provider that is called on each load, not
 * stored once.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.core.security.SecureTokenStorage
import com.example.data.model.ChatPermission
import com.example.data.model.DirectConversation
import com.example.data.model.DirectConversationUser
import com.example.data.model.DirectMarkReadRequest
import com.example.data.model.DirectMessage
import com.example.data.model.DirectSendRequest
import com.example.data.model.DirectThreadData
import com.example.data.model.InboxConversation
import com.example.data.model.NetworkResult
import com.example.data.model.SendMessageResult
import com.example.data.model.parseCleanString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONArray
import org.json.JSONObject

/**
 * The provider is called lazily inside each flow, so a shared instance picks up whatever user is
 * stored at collection time; the default yields 0L.
 */
class MessagingRepository(
    private val apiService: CrushApiService,
    private val currentUserIdProvider: () -> Long = { 0L }
) {

    // Ends in Error if both requests threw, or if the conversations request answered 401;
    // otherwise ends in Success, which may be an empty list. A body that fails to parse is
    // swallowed inside its own try, so the other source's data is still returned.
    fun getInboxConversations(): Flow<NetworkResult<List<InboxConversation>>> = flow {
        emit(NetworkResult.Loading)
        try {
            // Fetch direct conversations and matches list in parallel
            val (directConversationsResponse, matchesListResponse) = coroutineScope {
                // Each request catches its own exception and yields null. A failure in one
                // therefore neither cancels the other nor fails the coroutineScope, and a null
                // response counts as "no data". Only when both fail is the load an error.
                val directDeferred = async { try { apiService.getDirectConversations() } catch (e: Exception) { null } }
                val matchesDeferred = async { try { apiService.getMatchesList() } catch (e: Exception) { null } }
                // Both requests are already running when the first await suspends; the Pair only
                // lets the results be destructured.
                Pair(directDeferred.await(), matchesDeferred.await())
            }
            // A response that arrived with a non-2xx status is not null and passes this check. For
            // example, matches returning 500 with conversations returning 200 still yields a
            // Success built from conversations alone.
            if (directConversationsResponse == null && matchesListResponse == null) {
                emit(NetworkResult.Error("Unable to load your messages.", null))
                return@flow
            }

            // Read once per load and handed to DirectConversation.fromJson; it is 0L when nothing
            // is stored.
            val currentUserId = currentUserIdProvider()
            // Keyed by the matched user's id, so if one user appears in several match entries, the
            // last one parsed wins.
            val matchesMap = mutableMapOf<Long, MatchInboxItem>() // user ID -> MatchInboxItem
            val combinedConversationsMap = mutableMapOf<Long, InboxConversation>() // user ID -> InboxConversation

            // Parse matches list to retrieve matched students
            if (matchesListResponse != null && matchesListResponse.isSuccessful) {
                // string() consumes the response body, so it is read exactly once here.
                val rawMatches = matchesListResponse.body()?.string()
                if (!rawMatches.isNullOrBlank()) {
                    try {
                        val matchesObj = JSONObject(rawMatches)
                        // The server may wrap the list under either "matches" or "data"; with
                        // neither key, no matches are recorded.
                        val matchesArray = matchesObj.optJSONArray("matches") ?: matchesObj.optJSONArray("data")
                        if (matchesArray != null) {
                            for (i in 0 until matchesArray.length()) {
                                val mObj = matchesArray.optJSONObject(i)
                                if (mObj != null) {
                                    // The nested optLong prefers match_id, then id, and falls back
                                    // to 0 when both are missing.
                                    val matchId = mObj.optLong("match_id", mObj.optLong("id", 0L))
                                    // A blank, missing or JSON null date becomes null, so sorting and
                                    // display fall back to other fields.
                                    val matchedAt = parseCleanString(mObj.opt("matched_at")) ?: parseCleanString(mObj.opt("created_at"))
                                    
                                    // Parse matched user object
                                    val userObj = mObj.optJSONObject("user")
                                    // When the nested user object is missing or fromJson gives
                                    // null, a placeholder user is built from a top-level id
                                    // instead.
                                    var matchedUser = DirectConversationUser.fromJson(userObj)
                                    if (matchedUser == null) {
                                        // Falls back from user_id to matched_user_id. An entry
                                        // with neither id positive gets no user and is dropped.
                                        val uid = mObj.optLong("user_id", mObj.optLong("matched_user_id", 0L))
                                        if (uid > 0L) {
                                            matchedUser = DirectConversationUser(
                                                id = uid,
                                                name = "Student",
                                                username = "student_$uid"
                                            )
                                        }
                                    }
                                    
                                    if (matchedUser != null) {
                                        // A missing key, a JSON null found by isNull, and a blank
                                        // string all become null.
                                        val lastMsg = if (mObj.isNull("last_message")) null else mObj.optString("last_message").ifBlank { null }
                                        matchesMap[matchedUser.id] = MatchInboxItem(
                                            matchId = matchId,
                                            user = matchedUser,
                                            matchedAt = matchedAt,
                                            lastMessage = lastMsg
                                        )
                                    }
                                }
                            }
                        }
                    } catch (_: Exception) {}
                }
            }

            // Parse direct conversations list
            if (directConversationsResponse != null && directConversationsResponse.isSuccessful) {
                val rawConvs = directConversationsResponse.body()?.string()
                if (!rawConvs.isNullOrBlank()) {
                    try {
                        val convsObj = JSONObject(rawConvs)
                        // With neither key, the empty array skips the loop, and the matches below
                        // are still merged in.
                        val convArray = convsObj.optJSONArray("conversations") ?: convsObj.optJSONArray("data") ?: JSONArray()
                        for (i in 0 until convArray.length()) {
                            val cObj = convArray.optJSONObject(i)
                            if (cObj != null) {
                                // Entries that fromJson turns into null are skipped without
                                // failing the whole list.
                                val directItem = DirectConversation.fromJson(cObj, currentUserId)
                                if (directItem != null) {
                                    val otherUserId = directItem.user.id
                                    // A user who is in the matches map always gets the default
                                    // match permission, which overrides any permission sent with
                                    // the conversation. Unmatched users keep the server's
                                    // permission, or the starter default when none was sent.
                                    val isMatched = matchesMap.containsKey(otherUserId)
                                    val matchData = matchesMap[otherUserId]
                                    
                                    // Create unified conversation mapping
                                    val perm = if (isMatched) {
                                        ChatPermission.defaultMatch()
                                    } else {
                                        directItem.permission ?: ChatPermission.defaultStarter()
                                    }

                                    // The thread's own last message wins. Match data fills in only
                                    // when the thread has none, e.g. an empty thread shows the
                                    // match's last message and matchedAt as its time.
                                    val inboxItem = InboxConversation(
                                        user = directItem.user,
                                        lastMessageText = directItem.lastMessage?.message ?: matchData?.lastMessage,
                                        lastMessageTime = directItem.lastMessage?.createdAt ?: matchData?.matchedAt,
                                        unreadCount = directItem.unreadCount,
                                        permission = perm,
                                        isMatched = isMatched,
                                        matchId = matchData?.matchId,
                                        matchedAt = matchData?.matchedAt
                                    )
                                    // Keyed by the other user's id, so a later conversation entry
                                    // for the same user replaces an earlier one.
                                    combinedConversationsMap[otherUserId] = inboxItem
                                }
                            }
                        }
                    } catch (_: Exception) {}
                }
            } else if (directConversationsResponse != null && !directConversationsResponse.isSuccessful) {
                // Check if we have a valid Auth error (401)
                if (directConversationsResponse.code() == 401) {
                    // Only the conversations request is checked for 401; a 401 on matches alone
                    // just means no matches. Returning here discards any matches already parsed.
                    emit(NetworkResult.Error("Session expired. Please log in again.", 401, isUnauthorized = true))
                    return@flow
                }
            }

            // Merge any matches found that don't have an active thread yet
            for ((userId, matchData) in matchesMap) {
                // A match without a thread is added with zero unread, its match time as the
                // message time, and the match permission.
                if (!combinedConversationsMap.containsKey(userId)) {
                    combinedConversationsMap[userId] = InboxConversation(
                        user = matchData.user,
                        lastMessageText = matchData.lastMessage,
                        lastMessageTime = matchData.matchedAt,
                        unreadCount = 0,
                        permission = ChatPermission.defaultMatch(),
                        isMatched = true,
                        matchId = matchData.matchId,
                        matchedAt = matchData.matchedAt
                    )
                }
            }

            // Sort combined list: unread first, then newest messages / matches first
            val sortedList = combinedConversationsMap.values.toList().sortedWith(
                compareByDescending<InboxConversation> { it.unreadCount > 0 }
                    .thenByDescending { it.lastMessageTime ?: it.matchedAt ?: "" }
            )

            // The sort above compares time strings lexically, so it is chronological only when
            // they share one format such as ISO-8601. Entries with neither time sort as "" and
            // land last within their unread group.
            emit(NetworkResult.Success(sortedList))
        } catch (e: Exception) {
            // Provide clean message
            emit(NetworkResult.Error("Unable to load your messages.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Helper data class to translate matches.
     */
    private data class MatchInboxItem(
        val matchId: Long,
        val user: DirectConversationUser,
        val matchedAt: String?,
        val lastMessage: String?
    )

    // The error body is read as a fallback so the failure branch has text to parse. A 2xx response
    // with a blank body also takes the failure branch, carrying its 2xx code.
    fun getDirectThread(userId: Long): Flow<NetworkResult<DirectThreadData>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.getDirectThread(userId)
            val raw = response.body()?.string() ?: response.errorBody()?.string()
            if (response.isSuccessful && !raw.isNullOrBlank()) {
                val threadObj = JSONObject(raw)
                // With no "user" or "partner" object, a placeholder object is built from the
                // requested userId.
                val userObj = threadObj.optJSONObject("user") ?: threadObj.optJSONObject("partner") ?: JSONObject().apply {
                    put("id", userId)
                    put("name", "Student")
                    put("username", "student_$userId")
                }
                // A second placeholder covers the case where fromJson rejects the object it was
                // given.
                val user = DirectConversationUser.fromJson(userObj) ?: DirectConversationUser(userId, "Student", "student_$userId")
                
                val currentUserId = currentUserIdProvider()
                val messagesArray = threadObj.optJSONArray("messages") ?: JSONArray()
                val messagesList = mutableListOf<DirectMessage>()
                for (i in 0 until messagesArray.length()) {
                    val msgObj = messagesArray.optJSONObject(i)
                    if (msgObj != null) {
                        // Each message is parsed with the current user's id; array entries that
                        // are not objects are skipped.
                        messagesList.add(DirectMessage.fromJson(msgObj, currentUserId))
                    }
                }

                val permissionObj = threadObj.optJSONObject("permission")
                // A thread without a permission object gets the starter default.
                val permission = if (permissionObj != null) ChatPermission.fromJson(permissionObj) else ChatPermission.defaultStarter()

                emit(NetworkResult.Success(DirectThreadData(user, messagesList, permission)))
            } else {
                // The status, content type, raw text and a default message are passed in, and the
                // resulting userMessage is what gets shown.
                val safeApiEx = SafeApiException.parseFromRaw(response.code(), response.headers().get("Content-Type"), raw, "Unable to load this conversation.")
                emit(NetworkResult.Error(safeApiEx.userMessage, response.code(), isUnauthorized = (response.code() == 401)))
            }
        } catch (e: Exception) {
            // Reached on network failures and also when a 2xx body is not valid JSON.
            emit(NetworkResult.Error("Unable to load this conversation. Please check your connection.", null))
        }
    }.flowOn(Dispatchers.IO)

    // Success also carries failed sends whenever a permission is known, so callers must check the
    // result's own flag rather than just Success versus Error. Error is emitted only when no
    // permission can be recovered.
    fun sendDirectMessage(userId: Long, message: String): Flow<NetworkResult<SendMessageResult>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.sendDirectMessage(DirectSendRequest(userId, message))
            
            // Safely read raw response body without crashing on empty bodies (e.g. 204 No Content)
            val raw = try {
                if (response.isSuccessful) {
                    response.body()?.string()
                } else {
                    response.errorBody()?.string()
                }
            } catch (e: Exception) {
                null
            }

            // A 2xx response with an empty body, such as 204, does not match here and falls to the
            // last branch with a null raw.
            if (response.isSuccessful && !raw.isNullOrBlank()) {
                val resObj = JSONObject(raw)
                // A body without a "success" field counts as sent.
                val success = resObj.optBoolean("success", true)
                // Prefers message_id over id, and a value of 0 or below becomes null; for example
                // {"id":0} gives no message id.
                val messageId = resObj.optLong("message_id", resObj.optLong("id", 0L)).takeIf { it > 0L }
                val permissionObj = resObj.optJSONObject("permission")
                val permission = if (permissionObj != null) ChatPermission.fromJson(permissionObj) else null
                // The fallback text depends on the success flag, so a body without "message" still
                // yields a fitting status line.
                val serverMessage = resObj.optString("message", if (success) "Message sent." else "Failed to send message.")

                if (success) {
                    emit(NetworkResult.Success(SendMessageResult(true, serverMessage, messageId, permission)))
                } else {
                    // Success flag is false despite a successful response
                    emit(NetworkResult.Success(SendMessageResult(false, serverMessage, null, permission)))
                }
            } else if (response.code() == 429 && !raw.isNullOrBlank()) {
                // Return limit/permission payload for UI display
                val resObj = try { JSONObject(raw) } catch (e: Exception) { null }
                // A 429 body that is not valid JSON leaves resObj null, so the default permission
                // and the limit text below are used.
                val permissionObj = resObj?.optJSONObject("permission")
                // Built with the limit text when the server gave no permission, so the UI can
                // still show the blocked state.
                val permission = if (permissionObj != null) ChatPermission.fromJson(permissionObj) else ChatPermission("starter", false, 0, null, "Message limit reached.")
                val serverMessage = resObj?.optString("message", "Message limit reached.") ?: "Message limit reached."
                emit(NetworkResult.Success(SendMessageResult(false, serverMessage, null, permission)))
            } else {
                // The raw text may be null here, when reading the body failed or it was empty; the
                // default message then applies.
                val safeApiEx = SafeApiException.parseFromRaw(response.code(), response.headers().get("Content-Type"), raw, "Failed to send message.")
                
                // Try to also parse the permission object even on failure so UI shows remaining quota and permission state
                val resObj = try { if (!raw.isNullOrBlank()) JSONObject(raw) else null } catch (e: Exception) { null }
                val permissionObj = resObj?.optJSONObject("permission")
                val permission = if (permissionObj != null) ChatPermission.fromJson(permissionObj) else null

                // A recovered permission turns the failure into a Success with sent set to false,
                // keeping the quota visible; otherwise it is an Error flagged unauthorized on 401.
                if (permission != null) {
                    emit(NetworkResult.Success(SendMessageResult(false, safeApiEx.userMessage, null, permission)))
                } else {
                    emit(NetworkResult.Error(safeApiEx.userMessage, response.code(), isUnauthorized = (response.code() == 401)))
                }
            }
        } catch (e: Exception) {
            // No status code is available for a thrown exception, so only the mapped user message
            // is emitted.
            val safeApiEx = SafeApiException.fromThrowable(e)
            emit(NetworkResult.Error(safeApiEx.userMessage))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Marks chat read silently, ignoring errors.
     */
    fun markDirectChatRead(userId: Long): Flow<NetworkResult<Boolean>> = flow {
        // No Loading is emitted. Non-2xx answers and exceptions both become Success(false), so
        // this flow never emits Error.
        try {
            val response = apiService.markDirectChatRead(DirectMarkReadRequest(userId))
            if (response.isSuccessful) {
                emit(NetworkResult.Success(true))
            } else {
                emit(NetworkResult.Success(false))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Success(false))
        }
    }.flowOn(Dispatchers.IO)

    companion object {
        // Volatile makes a write from the synchronized block visible to the unlocked first read in
        // getInstance.
        @Volatile
        private var INSTANCE: MessagingRepository? = null

        fun getInstance(context: Context): MessagingRepository {
            // Double-checked locking: the second null check inside the lock stops two threads that
            // both saw null from each building an instance.
            return INSTANCE ?: synchronized(this) {
                // The storage is captured once, but the provider queries it on every call, so a
                // new login is seen without rebuilding; a null id becomes 0L.
                val storage = SecureTokenStorage.getInstance(context)
                // The context is used only when the first instance is created; on later calls it
                // is ignored.
                INSTANCE ?: MessagingRepository(
                    apiService = CrushApiClient.getService(context),
                    currentUserIdProvider = { storage.getUserId() ?: 0L }
                ).also { INSTANCE = it }
            }
        }
    }
}
