/*
 * Holds the route strings for every screen and builds concrete routes from them. Constants with
 * braces are patterns whose placeholders the builder functions fill in, so each builder must keep
 * its pattern's path shape and query keys. routeForNextStep maps an onboarding step name from the
 * server onto one of these routes.
 */
package com.example.core.navigation

import android.net.Uri

object CrushDestinations {
    const val SPLASH = "splash"
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val REGISTER_OTP = "register_otp"
    const val FORGOT_PASSWORD = "forgot_password"
    const val FORGOT_PASSWORD_VERIFY = "forgot_password_verify"
    const val FORGOT_PASSWORD_NEW_PASSWORD = "forgot_password_new_password"
    const val FORGOT_PASSWORD_SUCCESS = "forgot_password_success"

    const val ONBOARDING_SELECT_COLLEGE = "onboarding_select_college"
    const val ONBOARDING_VERIFY_COLLEGE = "onboarding_verify_college"
    const val ONBOARDING_PROFILE_DETAILS = "onboarding_profile_details"
    const val ONBOARDING_INTERESTS = "onboarding_interests"
    const val ONBOARDING_PROFILE_PHOTO = "onboarding_profile_photo"

    const val HOME = "home"
    const val NOTIFICATIONS = "notifications"
    const val MESSAGES = "messages"
    /**
     * Pattern for directThreadRoute: userId is a path segment, while name and username are query
     * arguments that the builder sends even when empty.
     */
    const val DIRECT_THREAD = "messages/user/{userId}?name={name}&username={username}"
    const val CREATE_POST = "create_post"
    const val CREATE_STORY = "create_story"
    const val PHOTO_VIEWER = "photo_viewer"
    const val STORY_VIEWER = "story_viewer"
    /**
     * Pattern for followListRoute, where both mode and userId are path segments.
     */
    const val FOLLOW_LIST = "follow_list/{mode}/{userId}?name={name}&username={username}"
    const val PUBLIC_PROFILE = "profile/{userId}"
    const val MATCH = "match/{matchId}"
    const val EDIT_PROFILE = "edit_profile"

    const val SETTINGS = "settings"
    const val SAVED_POSTS = "saved_posts"
    const val BLOCKED_ACCOUNTS = "blocked_accounts"
    const val SAFETY_CENTER = "safety_center"
    const val CHANGE_PASSWORD = "change_password"
    const val DELETE_ACCOUNT = "delete_account"

    const val SESSION_ERROR = "session_error"

    /**
     * For example, publicProfileRoute(42) gives "profile/42", which matches PUBLIC_PROFILE;
     * matchRoute works the same way.
     */
    fun publicProfileRoute(userId: Long): String = "profile/$userId"
    fun matchRoute(matchId: Long): String = "match/$matchId"

    fun directThreadRoute(
        userId: Long,
        name: String = "",
        username: String = "",
    ): String {
        // Uri.encode turns spaces into "%20", which navigation decodes back; an empty name gives
        // "name=".
        val encodedName = Uri.encode(name)
        val encodedUsername = Uri.encode(username)
        return "messages/user/$userId?name=$encodedName&username=$encodedUsername"
    }

    fun followListRoute(
        mode: String,
        userId: Long,
        name: String = "",
        username: String = "",
    ): String {
        val encodedName = Uri.encode(name)
        val encodedUsername = Uri.encode(username)
        // Unlike name and username, mode is not encoded, so it has to be a single path segment for
        // the route to match FOLLOW_LIST.
        return "follow_list/$mode/$userId?name=$encodedName&username=$encodedUsername"
    }

    fun photoViewerRoute(): String = PHOTO_VIEWER

    fun routeForNextStep(nextStep: String): String {
        // The input is trimmed and lowercased first, so " Interests " opens the interests screen;
        // three step names lead home, and any other value, the empty string included, goes to the
        // session error screen.
        return when (nextStep.trim().lowercase()) {
            "select_college" -> ONBOARDING_SELECT_COLLEGE
            "verify_college" -> ONBOARDING_VERIFY_COLLEGE
            "profile_details" -> ONBOARDING_PROFILE_DETAILS
            "interests" -> ONBOARDING_INTERESTS
            "profile_photo" -> ONBOARDING_PROFILE_PHOTO
            "discover" -> HOME
            "profile_completed" -> HOME
            "completed" -> HOME
            else -> SESSION_ERROR
        }
    }
}
