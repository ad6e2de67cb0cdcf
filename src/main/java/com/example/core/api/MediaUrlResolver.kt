/*
 * Turns media paths or URLs into absolute URLs, or null when the value is unusable. isValidRaw
 * rejects blank and placeholder values, and resolve then picks a rewrite rule by prefix.
 */
package com.example.core.api

object MediaUrlResolver {
    // The JVM property crush.media.baseUrl overrides the media host.
    private val BASE_URL: String get() = System.getProperty("crush.media.baseUrl", "https://app-host.example")
    
    fun isValidRaw(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return false
        var p = raw.trim()
        // Strips one pair of quotes, so a JSON-quoted "null" is judged by its content and
        // rejected.
        if (p.startsWith("\"") && p.endsWith("\"") && p.length >= 2) {
            p = p.substring(1, p.length - 1).trim()
        }
        return p.isNotBlank()
                && !p.equals("null", ignoreCase = true)
                && !p.equals("undefined", ignoreCase = true)
                && p != "0"
                && !p.equals("false", ignoreCase = true)
                && !p.startsWith("{")
                && !p.startsWith("[")
                && p != "[]"
                && p != "{}"
    }

    fun resolve(pathOrUrl: String?): String? {
        if (!isValidRaw(pathOrUrl)) return null
        
        var p = pathOrUrl!!.trim()
        if (p.startsWith("\"") && p.endsWith("\"") && p.length >= 2) {
            p = p.substring(1, p.length - 1).trim()
        }
        if (!isValidRaw(p)) return null

        // Order matters: local hosts must match before the generic http rule, or they would pass
        // through unchanged.
        return when {
            // Protocol-relative URL gets the https scheme
            p.startsWith("//") -> "https:$p"
            
            // Local development hosts are rewritten onto the base URL
            p.startsWith("http://localhost", ignoreCase = true) || 
            p.startsWith("http://127.0.0.1", ignoreCase = true) || 
            p.startsWith("http://10.0.2.2", ignoreCase = true) || 
            p.startsWith("https://localhost", ignoreCase = true) -> {
                val relative = p.substringAfter("://").substringAfter("/")
                "$BASE_URL/$relative"
            }
            
            p.startsWith("http://", ignoreCase = true) || p.startsWith("https://", ignoreCase = true) -> p
            
            p.startsWith("app-host.example/", ignoreCase = true) -> "https://$p"
            p.startsWith("/") -> "$BASE_URL$p"
            else -> "$BASE_URL/$p"
        }
    }
}
