/*
 * Turns a profile-status JSON object into a ProfileStatus by reading next_step, college_id and
 * college_name from the top level or from a nested "data" object. It then normalizes the step and
 * derives the completion flag from it.
 */
package com.example.data.model

import org.json.JSONObject

data class ProfileStatus(
    val nextStep: String,
    val isCompleted: Boolean,
    val rawStep: String? = null,
    val collegeId: Long? = null,
    val collegeName: String? = null
) {
    companion object {
        const val STEP_SELECT_COLLEGE = "select_college"
        const val STEP_VERIFY_COLLEGE = "verify_college"
        const val STEP_PROFILE_DETAILS = "profile_details"
        const val STEP_PROFILE_PHOTO = "profile_photo"
        const val STEP_INTERESTS = "interests"
        const val STEP_DISCOVER = "discover"
        const val STEP_COMPLETED = "completed"
        const val STEP_PROFILE_COMPLETED = "profile_completed"

        // Top-level fields take precedence; missing or blank values fall back to the nested "data" object.
        fun fromJson(jsonObj: JSONObject): ProfileStatus {
            // The nested value is used only when the top-level one is blank; if "data" is absent
            // too, the result is "".
            val rawStep = jsonObj.optString("next_step", "")
                .ifBlank { jsonObj.optJSONObject("data")?.optString("next_step", "") }
                ?: ""
            // For example, " Discover " becomes "discover" and counts as completed, while rawStep
            // keeps the untrimmed text.
            val normalizedStep = rawStep.trim().lowercase()
            val isCompleted = normalizedStep == STEP_DISCOVER || normalizedStep == STEP_COMPLETED || normalizedStep == STEP_PROFILE_COMPLETED
            // optLong gives 0 when the key is missing or not numeric, so zero or negative means
            // missing; a top-level 0 with a nested 12 yields 12.
            val collegeId = jsonObj.optLong("college_id").takeIf { it > 0L }
                ?: jsonObj.optJSONObject("data")?.optLong("college_id")?.takeIf { it > 0L }
            // A JSON null counts as missing too.
            val collegeName = parseCleanString(jsonObj.opt("college_name"))
                ?: parseCleanString(jsonObj.optJSONObject("data")?.opt("college_name"))

            return ProfileStatus(
                nextStep = normalizedStep,
                isCompleted = isCompleted,
                rawStep = rawStep,
                collegeId = collegeId,
                collegeName = collegeName
            )
        }
    }
}
