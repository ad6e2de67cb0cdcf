/*
 * Checks two helpers with no Android involved. One is how parseFromRaw picks a user message, keeps
 * the status and hides sensitive values from an error body. The other is how MediaUrlResolver
 * turns stored media paths into absolute URLs. Every parse passes 422 and the message "fallback",
 * so a "fallback" result means no usable field was found.
 */
package com.example.core.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The error-body rules of SafeApiException.parseFromRaw and the URL rules of MediaUrlResolver. */
class ErrorBodyAndMediaUrlTest {

    private fun parse(body: String?) = SafeApiException.parseFromRaw(422, "application/json", body, "fallback")

    @Test
    fun errorMessageComesFromMessageThenErrorThenFallback() {
        assertEquals("Bad code", parse("""{"message":"Bad code","error":"E1"}""").userMessage)
        assertEquals("E2", parse("""{"error":"E2"}""").userMessage)
        // A blank "message" still wins over "error", so the fallback is used.
        assertEquals("fallback", parse("""{"message":" ","error":"E3"}""").userMessage)
        // A missing body behaves exactly like an unusable one.
        assertEquals("fallback", parse(null).userMessage)

        // A non-JSON body still keeps its status, yields an empty data map, and is shown unchanged
        // as the debug preview.
        val html = parse("<html><body>502 Bad Gateway</body></html>")
        assertEquals("fallback", html.userMessage)
        assertEquals(422, html.statusCode)
        assertEquals(emptyMap<String, Any?>(), html.safeResponseData)
        assertEquals("<html><body>502 Bad Gateway</body></html>", html.sanitizedDebugPreview)

        // reset_token is masked in the data map, and the plain token's value must not survive in
        // the preview either.
        val secret = parse("""{"message":"x","reset_token":"abc","token":"abc"}""")
        assertEquals("[REDACTED]", secret.safeResponseData["reset_token"])
        assertFalse(secret.sanitizedDebugPreview!!.contains("\"token\":\"abc\""))
    }

    @Test
    fun debugPreviewRedactsKeysContainingASensitiveWordAndNumericCodes() {
        // SessionId shows that key matching ignores case, and otp shows that a numeric value is
        // hidden as well as a string one.
        val preview = parse("""{"message":"x","refresh_token":"r-1","SessionId":"s-1","otp":482913}""").sanitizedDebugPreview!!
        listOf("r-1", "s-1", "482913").forEach { assertFalse(it, preview.contains(it)) }
    }

    @Test
    fun mediaPathsResolveOntoTheMediaBaseUrl() {
        val base = System.getProperty("crush.media.baseUrl", "https://app-host.example")
        // Blank, null-like, zero, false and JSON container strings all resolve to no URL.
        listOf(null, " ", "null", "\"NULL\"", "0", "false", "[]", "{\"a\":1}").forEach { assertNull(it, MediaUrlResolver.resolve(it)) }
        // A protocol-relative URL gets https, and an absolute https URL is kept as it is.
        assertEquals("https://cdn.example/a.jpg", MediaUrlResolver.resolve("//cdn.example/a.jpg"))
        assertEquals("https://cdn.example/a.jpg", MediaUrlResolver.resolve("https://cdn.example/a.jpg"))
        // Development hosts, with or without a port, are moved onto the media host.
        assertEquals("$base/crush/uploads/a.jpg", MediaUrlResolver.resolve("http://localhost/crush/uploads/a.jpg"))
        assertEquals("$base/uploads/a.jpg", MediaUrlResolver.resolve("http://10.0.2.2:8080/uploads/a.jpg"))
        assertEquals("$base/uploads/a.jpg", MediaUrlResolver.resolve("/uploads/a.jpg"))
        // Surrounding whitespace and quotes are stripped before the relative path is joined to the
        // base.
        assertEquals("$base/uploads/a.jpg", MediaUrlResolver.resolve(" \"uploads/a.jpg\" "))
        // A path that starts with the app host name gets https in front rather than being joined
        // to the base.
        assertEquals("https://app-host.example/u/a.jpg", MediaUrlResolver.resolve("app-host.example/u/a.jpg"))
    }
}
