/*
 * Declares the Retrofit contract for the backend: each suspend method maps to one relative PHP
 * endpoint under whatever base URL the Retrofit instance is built with. Write calls mostly send a
 * request model as a JSON body, uploads send multipart forms, and reads pass query parameters.
 * Every method returns Response<ResponseBody>, so no reply is parsed into a model here. Callers
 * check isSuccessful and read the raw body themselves. An HTTP error status arrives as an ordinary
 * Response rather than as an exception, and callers that read the body must also consume or close
 * it.
 */
package com.example.core.api

import com.example.data.model.AddCommentRequest
import com.example.data.model.BlockUserRequest
import com.example.data.model.ChangePasswordRequest
import com.example.data.model.DeleteAccountRequest
import com.example.data.model.DeleteCommentRequest
import com.example.data.model.DeleteGalleryPhotoRequest
import com.example.data.model.DirectMarkReadRequest
import com.example.data.model.DirectSendRequest
import com.example.data.model.FollowUserRequest
import com.example.data.model.ForgotPasswordRequest
import com.example.data.model.LoginRequest
import com.example.data.model.NotificationReadRequest
import com.example.data.model.PostIdRequest
import com.example.data.model.RegisterRequest
import com.example.data.model.ReportPostRequest
import com.example.data.model.ReportUserRequest
import com.example.data.model.ResendRegistrationOtpRequest
import com.example.data.model.ResetPasswordRequest
import com.example.data.model.SaveInterestsRequest
import com.example.data.model.SelectCollegeRequest
import com.example.data.model.SendCollegeOtpRequest
import com.example.data.model.SendSecretCrushRequest
import com.example.data.model.StoryIdRequest
import com.example.data.model.ToggleDiscoverableRequest
import com.example.data.model.UnblockUserRequest
import com.example.data.model.UnfollowUserRequest
import com.example.data.model.UpdateProfileIdentityRequest
import com.example.data.model.UpdateProfileRequest
import com.example.data.model.VerifyCollegeOtpRequest
import com.example.data.model.VerifyRegistrationOtpRequest
import com.example.data.model.VerifyResetOtpRequest

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit generates the implementation at runtime. Paths have no leading slash, so they resolve
 * under the base URL's own path, and Retrofit rejects a base URL that does not end with a slash.
 */
interface CrushApiService {

    @Headers("Content-Type: application/json")
    @POST("auth/register.php")
    suspend fun register(@Body request: RegisterRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("auth/verify-registration-otp.php")
    suspend fun verifyRegistrationOtp(@Body request: VerifyRegistrationOtpRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("auth/resend-registration-otp.php")
    suspend fun resendRegistrationOtp(@Body request: ResendRegistrationOtpRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("auth/login.php")
    suspend fun login(@Body request: LoginRequest): Response<ResponseBody>

    @GET("auth/me.php")
    suspend fun getMe(): Response<ResponseBody>

    @POST("auth/logout.php")
    suspend fun logout(): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("auth/forgot-password.php")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("auth/verify-reset-otp.php")
    suspend fun verifyResetOtp(@Body request: VerifyResetOtpRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("auth/reset-password.php")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("auth/change-password.php")
    suspend fun changePassword(@Body request: ChangePasswordRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("auth/delete-account.php")
    suspend fun deleteAccount(@Body request: DeleteAccountRequest): Response<ResponseBody>

    // ==== COLLEGES ENDPOINTS ====
    @GET("colleges/list.php")
    suspend fun getColleges(): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("colleges/send-verification-otp.php")
    suspend fun sendCollegeVerificationOtp(@Body request: SendCollegeOtpRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("colleges/verify-otp.php")
    suspend fun verifyCollegeOtp(@Body request: VerifyCollegeOtpRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("colleges/select.php")
    suspend fun selectCollege(@Body request: SelectCollegeRequest): Response<ResponseBody>

    // ==== POSTS ENDPOINTS ====
    @GET("posts/feed.php")
    suspend fun getFeed(
        @Query("limit") limit: Int = 10,
        @Query("before_id") beforeId: Long? = null,
        @Query("user_id") userId: Long? = null,
        @Query("author_id") authorId: Long? = null
    ): Response<ResponseBody>

    /**
     * Sends a multipart form in which caption and visibility become named text parts built from
     * their RequestBody values. Each element of media is added as its own part and keeps the form
     * name and filename the caller gave it, so an empty list yields a post form carrying only the
     * two text fields.
     */
    @Multipart
    @POST("posts/create.php")
    suspend fun createPost(
        @Part("caption") caption: RequestBody,
        @Part("visibility") visibility: RequestBody,
        @Part media: List<MultipartBody.Part>
    ): Response<ResponseBody>

    /**
     * Uses the same PostIdRequest body type as savePost, unsavePost, likePost and unlikePost, so a
     * change to that model affects all five calls.
     */
    @Headers("Content-Type: application/json")
    @POST("posts/delete.php")
    suspend fun deletePost(@Body request: PostIdRequest): Response<ResponseBody>

    // ==== SAVED POSTS ENDPOINTS ====
    @GET("saved/list.php")
    suspend fun getSavedPosts(
        @Query("limit") limit: Int = 30,
        @Query("before_id") beforeId: Long? = null
    ): Response<ResponseBody>

    /**
     * Uses a different path from the saved/ group and sends only limit, 30 unless given, with no
     * before_id cursor, so it cannot ask for anything past the first page.
     */
    @GET("posts/saved.php")
    suspend fun getSavedPostsFallback(
        @Query("limit") limit: Int = 30
    ): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("saved/save.php")
    suspend fun savePost(@Body request: PostIdRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("saved/unsave.php")
    suspend fun unsavePost(@Body request: PostIdRequest): Response<ResponseBody>

    // ==== LIKES ENDPOINTS ====
    @GET("likes/list.php")
    suspend fun getPostLikes(@Query("post_id") postId: Long): Response<ResponseBody>

    /**
     * Liking and unliking are two separate endpoints rather than one toggle, so the caller has to
     * know the current state to choose which one to call.
     */
    @Headers("Content-Type: application/json")
    @POST("likes/like.php")
    suspend fun likePost(@Body request: PostIdRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("likes/unlike.php")
    suspend fun unlikePost(@Body request: PostIdRequest): Response<ResponseBody>

    // ==== COMMENTS ENDPOINTS ====
    @GET("comments/list.php")
    suspend fun getPostComments(
        @Query("post_id") postId: Long,
        @Query("before_id") beforeId: Long? = null,
        @Query("limit") limit: Int = 30
    ): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("comments/create.php")
    suspend fun addComment(@Body request: AddCommentRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("comments/delete.php")
    suspend fun deleteComment(@Body request: DeleteCommentRequest): Response<ResponseBody>

    // ==== SAFETY ENDPOINTS ====
    @Headers("Content-Type: application/json")
    @POST("safety/report.php")
    suspend fun reportPost(@Body request: ReportPostRequest): Response<ResponseBody>

    /**
     * Posts to the same safety/report.php as reportPost, so the two calls differ only in the JSON
     * produced from ReportUserRequest versus ReportPostRequest.
     */
    @Headers("Content-Type: application/json")
    @POST("safety/report.php")
    suspend fun reportUser(@Body request: ReportUserRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("safety/block-user.php")
    suspend fun blockUser(@Body request: BlockUserRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("safety/unblock-user.php")
    suspend fun unblockUser(@Body request: UnblockUserRequest): Response<ResponseBody>

    @GET("safety/blocked-users.php")
    suspend fun getBlockedUsers(): Response<ResponseBody>

    // ==== FOLLOW ENDPOINTS ====
    @Headers("Content-Type: application/json")
    @POST("follow/follow.php")
    suspend fun followUser(@Body request: FollowUserRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("follow/unfollow.php")
    suspend fun unfollowUser(@Body request: UnfollowUserRequest): Response<ResponseBody>

    // ==== GALLERY PHOTOS ENDPOINTS ====
    @GET("profile/photos.php")
    suspend fun getGalleryPhotos(
        @Query("user_id") userId: Long? = null
    ): Response<ResponseBody>

    /**
     * Because the annotation names no part, the MultipartBody.Part must already carry its form
     * name and file, for example built with MultipartBody.Part.createFormData using the field name
     * this endpoint expects.
     */
    @Multipart
    @POST("profile/upload-profile-photo.php")
    suspend fun uploadProfilePhoto(
        @Part photo: MultipartBody.Part
    ): Response<ResponseBody>

    /**
     * Takes the same single self-named part as uploadProfilePhoto and posts it to the gallery
     * endpoint instead.
     */
    @Multipart
    @POST("profile/upload-gallery-photo.php")
    suspend fun uploadGalleryPhoto(
        @Part photo: MultipartBody.Part
    ): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("profile/delete-gallery-photo.php")
    suspend fun deleteGalleryPhoto(@Body request: DeleteGalleryPhotoRequest): Response<ResponseBody>

    // ==== FOLLOWERS & FOLLOWING ENDPOINTS ====
    @GET("follow/followers.php")
    suspend fun getFollowersList(
        @Query("user_id") userId: Long? = null
    ): Response<ResponseBody>

    /**
     * Retrofit leaves out null query values, so getFollowingList(null) requests
     * follow/following.php with no query string, while getFollowingList(42) requests
     * follow/following.php?user_id=42; getFollowersList behaves the same way.
     */
    @GET("follow/following.php")
    suspend fun getFollowingList(
        @Query("user_id") userId: Long? = null
    ): Response<ResponseBody>

    // ==== NOTIFICATIONS ENDPOINTS ====
    @GET("notifications/list.php")
    suspend fun getNotifications(
        @Query("limit") limit: Int = 30,
        @Query("before_id") beforeId: Long? = null
    ): Response<ResponseBody>

    /**
     * Targets one notification through NotificationReadRequest, while markAllNotificationsRead
     * below needs no data from the caller.
     */
    @Headers("Content-Type: application/json")
    @POST("notifications/read.php")
    suspend fun markNotificationRead(@Body request: NotificationReadRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("notifications/read-all.php")
    suspend fun markAllNotificationsRead(@Body request: Map<String, String> = emptyMap()): Response<ResponseBody>

    // ==== STORIES ENDPOINTS ====
    @GET("stories/feed.php")
    suspend fun getStoriesFeed(): Response<ResponseBody>

    /**
     * The four text fields are always sent as named parts. Media is nullable, and Retrofit skips a
     * null part, so a story without a file goes out as text parts only.
     */
    @Multipart
    @POST("stories/create.php")
    suspend fun createStory(
        @Part("type") type: RequestBody,
        @Part("visibility") visibility: RequestBody,
        @Part("text_content") textContent: RequestBody,
        @Part("background_style") backgroundStyle: RequestBody,
        @Part media: MultipartBody.Part?
    ): Response<ResponseBody>

    /**
     * StoryIdRequest is the single body type for deleteStory, viewStory and likeStory, so changing
     * it changes all three requests.
     */
    @Headers("Content-Type: application/json")
    @POST("stories/delete.php")
    suspend fun deleteStory(@Body request: StoryIdRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("stories/view.php")
    suspend fun viewStory(@Body request: StoryIdRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("stories/like.php")
    suspend fun likeStory(@Body request: StoryIdRequest): Response<ResponseBody>

    /**
     * storyId is a non-null Long, so story_id is always present in the query, unlike the optional
     * user_id filters above.
     */
    @GET("stories/engagement.php")
    suspend fun getStoryEngagement(@Query("story_id") storyId: Long): Response<ResponseBody>

    // ==== CHAT & MATCHES ENDPOINTS ====
    @GET("matches/list.php")
    suspend fun getMatchesList(): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("crush/send.php")
    suspend fun sendSecretCrush(@Body request: SendSecretCrushRequest): Response<ResponseBody>

    @GET("chat/direct-conversations.php")
    suspend fun getDirectConversations(): Response<ResponseBody>

    /**
     * userId is required here, so every thread request names exactly one user through user_id.
     */
    @GET("chat/direct-thread.php")
    suspend fun getDirectThread(@Query("user_id") userId: Long): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("chat/direct-send.php")
    suspend fun sendDirectMessage(@Body request: DirectSendRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("chat/direct-mark-read.php")
    suspend fun markDirectChatRead(@Body request: DirectMarkReadRequest): Response<ResponseBody>

    // ==== DISCOVER ENDPOINTS ====
    @GET("discover/list.php")
    suspend fun getDiscoverList(@Query("limit") limit: Int = 50): Response<ResponseBody>

    // ==== PROFILE IDENTITY ENDPOINTS ====
    @GET("profile/identity.php")
    suspend fun checkUsername(@Query("username") username: String): Response<ResponseBody>

    /**
     * Requests the same identity.php as checkUsername but without the username query. A call to
     * checkUsername("abc") sends ?username=abc, and this call sends no query at all.
     */
    @GET("profile/identity.php")
    suspend fun getProfileIdentity(): Response<ResponseBody>

    /**
     * Posts to the same identity.php as the two GETs above, so only the HTTP method and the JSON
     * body set this call apart from them.
     */
    @Headers("Content-Type: application/json")
    @POST("profile/identity.php")
    suspend fun updateProfileIdentity(@Body request: UpdateProfileIdentityRequest): Response<ResponseBody>

    // ==== INTERESTS ENDPOINTS ====
    @GET("profile/interests.php")
    suspend fun getInterests(): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("profile/save-interests.php")
    suspend fun saveInterests(@Body request: SaveInterestsRequest): Response<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("profile/toggle-discoverable.php")
    suspend fun toggleDiscoverability(@Body request: ToggleDiscoverableRequest): Response<ResponseBody>

    @GET("profile/status.php")
    suspend fun getProfileStatus(): Response<ResponseBody>

    /**
     * Separate from updateProfileIdentity, with a different path and a different request body
     * type.
     */
    @Headers("Content-Type: application/json")
    @POST("profile/update.php")
    suspend fun updateProfile(@Body request: UpdateProfileRequest): Response<ResponseBody>
}
