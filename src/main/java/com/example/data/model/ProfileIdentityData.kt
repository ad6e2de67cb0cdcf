/*
 * Extracts user identity and college details from a profile JSON reply that may nest them in
 * different places. fromJson first picks the object holding identity fields, then the college
 * object. Every string goes through one filter that treats blank or literal "null" text as absent.
 * Ids are kept only when positive.
 */
package com.example.data.model

import org.json.JSONObject

data class ProfileIdentityData(
    val id: Long? = null,
    val name: String? = null,
    val username: String? = null,
    val email: String? = null,
    val collegeEmail: String? = null,
    val collegeVerified: Boolean = false,
    val collegeId: Long? = null,
    val collegeName: String? = null,
    val collegeShortName: String? = null,
    val collegeCity: String? = null,
    val collegeEmailDomain: String? = null
) {
    companion object {
        fun fromJson(json: JSONObject): ProfileIdentityData {
            // The lookup order is identity, then data.identity, then data, then the root itself.
            // For example, {"data":{"name":"A"}} reads name from data.
            val identityObj = json.optJSONObject("identity") 
                ?: json.optJSONObject("data")?.optJSONObject("identity") 
                ?: json.optJSONObject("data") 
                ?: json

            // The college object is read from the identity object first, with the root as
            // fallback. When it is absent, every college field stays null.
            val collegeObj = identityObj.optJSONObject("college") ?: json.optJSONObject("college")
            val gender = identityObj.optString("gender").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            // College email comes from college_email on the identity object, otherwise the college
            // object's email, otherwise its college_email.
            val collegeEmailStr = identityObj.optString("college_email").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                ?: collegeObj?.optString("email")?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                ?: collegeObj?.optString("college_email")?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

            // optLong returns 0 for a missing key. So a zero or negative id falls through to
            // user_id, and then to null.
            val idVal = identityObj.optLong("id").takeIf { it > 0L } ?: identityObj.optLong("user_id").takeIf { it > 0L }

            // A leading @ is stripped from the username, so "@sam" becomes "sam". collegeVerified
            // is true if any of five flags or statuses matches, with the college's is_verified
            // compared against the integer 1.
            return ProfileIdentityData(
                id = idVal,
                name = identityObj.optString("name").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) },
                username = identityObj.optString("username").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }?.removePrefix("@"),
                email = identityObj.optString("email").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) },
                collegeEmail = collegeEmailStr,
                collegeVerified = identityObj.optBoolean("college_verified", false) || 
                                  identityObj.optBoolean("is_college_verified", false) ||
                                  identityObj.optString("verification_status").equals("verified", ignoreCase = true) ||
                                  collegeObj?.optString("verification_status")?.equals("verified", ignoreCase = true) == true ||
                                  collegeObj?.optInt("is_verified", 0) == 1,
                collegeId = collegeObj?.optLong("id")?.takeIf { it > 0L },
                collegeName = collegeObj?.optString("name")?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) },
                collegeShortName = collegeObj?.optString("short_name")?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) },
                collegeCity = collegeObj?.optString("city")?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) },
                collegeEmailDomain = collegeObj?.optString("email_domain")?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            )
        }
    }
}
