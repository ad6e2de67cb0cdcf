/*
 * Validates the onboarding profile fields, sends them through apiService, and reports the outcome
 * as a cold flow of NetworkResult values. Each collection first emits Loading, then an Error or a
 * Success. Invalid input is rejected before any request is made. The response text is interpreted
 * either by SafeApiException or as JSON with success and message keys.
 */
package com.example.data.repository

import android.util.Log

import com.example.core.api.SafeApiException
import com.example.data.model.NetworkResult
import com.example.data.model.UpdateProfileRequest

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import org.json.JSONObject

internal fun ProfileOnboardingRepository.updateProfileFlow(
    course: String,
    gender: String,
    bio: String,
    academicYear: Int
): Flow<NetworkResult<String>> = flow {
    emit(NetworkResult.Loading)
    
    val trimmedCourse = course.trim()
    // Gender is lowercased as well as trimmed, so "Female " is sent as "female".
    val trimmedGender = gender.trim().lowercase()
    val trimmedBio = bio.trim()
    
    // Checks stop at the first failure, so only one message appears even when several fields are
    // invalid.
    if (trimmedCourse.isBlank()) {
        emit(NetworkResult.Error("Please enter your course or major."))
        return@flow
    }
    
    if (academicYear <= 0) {
        emit(NetworkResult.Error("Please select your academic year."))
        return@flow
    }

    if (trimmedGender.isBlank()) {
        emit(NetworkResult.Error("Please select your gender."))
        return@flow
    }

    // The limit counts the trimmed bio, so surrounding whitespace does not count toward it.
    if (trimmedBio.length > 500) {
        emit(NetworkResult.Error("Bio cannot exceed 500 characters."))
        return@flow
    }

    try {
        val req = UpdateProfileRequest(
            trimmedCourse,
            academicYear,
            trimmedGender,
            trimmedBio
        )
        Log.d("CrushProfile", "POST /profile/update.php -> fields: [course, academic_year, gender, bio], body: {course: \"$trimmedCourse\", academic_year: $academicYear, gender: \"$trimmedGender\", bio: \"${trimmedBio.take(20)}...\"}")

        val response = apiService.updateProfile(req)
        val statusCode = response.code()
        // Reading the body consumes it, so it is read once here; a read failure gives null, which
        // the next check treats as an error.
        val rawBody = try {
            val bodyObj = if (response.isSuccessful) response.body() else response.errorBody()
            bodyObj?.string()
        } catch (e: Exception) {
            null
        }
        val contentType = response.headers()["Content-Type"]
        
        Log.d("CrushProfile", "POST /profile/update.php response -> HTTP $statusCode, body: $rawBody")

        // A successful status with a blank body also ends here; a 401 status sets the third
        // argument to true.
        if (!response.isSuccessful || rawBody.isNullOrBlank()) {
            val safeException = SafeApiException.parseFromRaw(
                statusCode, contentType, rawBody, "Unable to update profile details. Please try again."
            )
            emit(NetworkResult.Error(
                safeException.userMessage,
                statusCode,
                statusCode == 401,
                safeException.safeResponseData
            ))
            return@flow
        }

        val json = try {
            JSONObject(rawBody)
        } catch (e: Exception) {
            null
        }

        // A body that is not JSON, or JSON with no success key, counts as success, so "OK" emits
        // Success with the default message.
        val isSuccess = json?.optBoolean("success", true) ?: true
        if (isSuccess) {
            val msg = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "Profile details updated successfully."
            emit(NetworkResult.Success(msg))
        } else {
            val msg = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "Unable to update profile."
            emit(NetworkResult.Error(msg, statusCode))
        }

    } catch (e: Exception) {
        // Failures while building the request, making the call or checking the result land here
        // with no status code.
        emit(NetworkResult.Error("Network error updating profile details. Please try again.", null))
    }
}
