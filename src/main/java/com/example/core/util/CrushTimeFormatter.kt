/*
 * Turns server timestamp strings (epoch digits, ISO-like text ending in Z, text with a numeric
 * offset, or text with no zone) into Date values and renders them as relative labels, clock times
 * and day dividers. parseServerDate tries each family of patterns in order and returns the first
 * successful parse. Every formatter calls it first and falls back to the raw string or an empty
 * string when it fails. Calendar comparisons and output use the device default timezone, while
 * Asia/Kolkata applies only when parsing text with no zone. A new SimpleDateFormat is built on
 * each call rather than shared.
 */
package com.example.core.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Parses server timestamps and formats them for display in the device's local timezone.
 * Asia/Kolkata is used only when the timestamp carries no offset or Z suffix.
 */
object CrushTimeFormatter {

    /** Explicit IST fallback — only when the timestamp has no UTC offset / Z suffix. */
    private val IST_TIMEZONE = TimeZone.getTimeZone("Asia/Kolkata")

    /**
     * Pinned on the Z-suffix patterns because the quoted 'Z' in those patterns is a literal and
     * carries no zone information by itself.
     */
    private val UTC_TIMEZONE = TimeZone.getTimeZone("UTC")

    fun parseServerDate(rawTime: String?): Date? {
        // The literal text "null" is treated as absent, the same as null or blank input.
        if (rawTime.isNullOrBlank() || rawTime == "null") return null
        // Fraction digits past the third (microseconds) are dropped, as SSS would read them all as
        // milliseconds.
        val s = rawTime.trim().replace(Regex("(\\.\\d{3})\\d+"), "$1")

        // All-digit input is read as epoch time: values above 10^12 are milliseconds, and values
        // above 10^9 are seconds, so "1700000000" becomes 1700000000000 ms. Smaller values return
        // null, and digit strings too long for a Long throw and also return null.
        if (s.all { it.isDigit() }) {
            return try {
                val n = s.toLong()
                when {
                    n > 1_000_000_000_000L -> Date(n)
                    n > 1_000_000_000L -> Date(n * 1000L)
                    else -> null
                }
            } catch (e: Exception) {
                null
            }
        }

        // Explicit UTC (Z suffix)
        if (s.endsWith("Z", ignoreCase = true)) {
            val utcFormats = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd HH:mm:ss'Z'",
            )
            // Patterns are tried in order. A ParseException only moves on to the next pattern, and
            // because parse accepts a matching leading part of the text, the pattern with
            // milliseconds must come first.
            for (fmt in utcFormats) {
                try {
                    val sdf = SimpleDateFormat(fmt, Locale.US).apply {
                        timeZone = UTC_TIMEZONE
                        isLenient = true
                    }
                    sdf.parse(s)?.let { return it }
                } catch (_: Exception) {}
            }
        }

        // Explicit UTC offsets: +00:00, +05:30, -04:00, +0530
        if (s.contains("+") || s.indexOf("-") != s.lastIndexOf("-") && s.lastIndexOf("-") > 10) {
            // This block is entered when a '+' appears anywhere, or when more than one dash exists
            // and the last one sits past index 10, which tells a trailing negative offset apart
            // from the date's own dashes. In "2024-01-05T10:00:00-04:00" the last dash is at index
            // 19.
            val offsetFormats = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd HH:mm:ssXXX",
                "yyyy-MM-dd HH:mm:ssZ",
            )
            // No timezone is set here because the offset is read from the text itself: XXX takes
            // colon forms such as +05:30, and Z takes forms such as +0530.
            for (fmt in offsetFormats) {
                try {
                    val sdf = SimpleDateFormat(fmt, Locale.US).apply {
                        isLenient = true
                    }
                    sdf.parse(s)?.let { return it }
                } catch (_: Exception) {}
            }
        }

        // No offset: interpret as IST (Asia/Kolkata).
        val istFormats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd",
        )
        // Text with no zone is read on the Asia/Kolkata clock, so "2024-01-05 10:00:00" lands at
        // 04:30 UTC. The date-only pattern is tried last because a leading match would otherwise
        // drop the time of day.
        for (fmt in istFormats) {
            try {
                val sdf = SimpleDateFormat(fmt, Locale.US).apply {
                    timeZone = IST_TIMEZONE
                    isLenient = true
                }
                sdf.parse(s)?.let { return it }
            } catch (_: Exception) {}
        }

        // A null result makes each formatter fall back to the raw text or an empty string.
        return null
    }

    fun parseToEpochMillis(rawTime: String?): Long? = parseServerDate(rawTime)?.time

    /** Relative label for an epoch-millis timestamp (Just now, Xm ago, Yesterday, etc.). */
    fun formatRelativeFromMillis(targetMs: Long, nowMs: Long = System.currentTimeMillis()): String {
        val diffMs = nowMs - targetMs
        // Anything from 30 seconds ahead to 45 seconds behind counts as "Just now". Times further
        // in the future show a calendar date instead of a relative label.
        if (diffMs in -30_000L until 45_000L) return "Just now"
        if (diffMs < -30_000L) return formatCalendarDate(Date(targetMs), nowMs)
        val diffSec = diffMs / 1000
        val diffMin = diffSec / 60
        val diffHr = diffMin / 60
        val diffDay = diffHr / 24
        return when {
            diffSec < 45 -> "Just now"
            diffSec < 90 -> "1m ago"
            // Integer division truncates, so a gap of 150 s gives diffMin 2 and the label "2m
            // ago".
            diffMin < 60 -> "${diffMin}m ago"
            diffHr == 1L -> "1h ago"
            diffHr < 24 -> "${diffHr}h ago"
            // This case is reached only at 24 hours or more. A diffDay of 1 (24 to 47 hours)
            // yields "Yesterday" even when the target is two calendar days back.
            isCalendarYesterday(targetMs, nowMs) || diffDay == 1L -> "Yesterday"
            diffDay < 7 -> "${diffDay}d ago"
            else -> formatCalendarDate(Date(targetMs), nowMs)
        }
    }

    /** Relative labels: Just now, Xm ago, Xh ago, Yesterday, Xd ago, then dates. */
    fun formatRelativeTime(rawTime: String?, nowMs: Long = System.currentTimeMillis()): String {
        if (rawTime.isNullOrBlank()) return ""
        // Text that cannot be parsed is shown unchanged rather than left blank.
        val target = parseServerDate(rawTime) ?: return rawTime
        val targetMs = target.time
        val diffMs = nowMs - targetMs

        // Small future offsets (clock drift) are treated as just now
        if (diffMs in -30_000L until 45_000L) return "Just now"
        if (diffMs < -30_000L) return formatCalendarDate(target, nowMs)

        val diffSec = diffMs / 1000
        val diffMin = diffSec / 60
        val diffHr = diffMin / 60
        val diffDay = diffHr / 24

        return when {
            diffSec < 45 -> "Just now"
            diffSec < 90 -> "1m ago"
            diffMin < 60 -> "${diffMin}m ago"
            diffHr == 1L -> "1h ago"
            diffHr < 24 -> "${diffHr}h ago"
            isCalendarYesterday(targetMs, nowMs) || diffDay == 1L -> "Yesterday"
            diffDay < 7 -> "${diffDay}d ago"
            else -> formatCalendarDate(target, nowMs)
        }
    }

    /** Clock time (e.g. "9:45 AM") in the device's local timezone. */
    fun formatClockTime(rawTime: String?): String {
        if (rawTime.isNullOrBlank()) return ""
        // The time is printed in the device zone, so "2024-01-05 10:00", read as IST, shows as
        // "4:30 AM" on a device set to UTC.
        val target = parseServerDate(rawTime) ?: return rawTime
        return SimpleDateFormat("h:mm a", Locale.getDefault()).apply {
            timeZone = TimeZone.getDefault()
        }.format(target)
    }

    /** Day divider label (Today, Yesterday, or date). */
    fun formatDateDivider(rawTime: String?, nowMs: Long = System.currentTimeMillis()): String {
        if (rawTime.isNullOrBlank()) return ""
        // Unlike the other formatters, input that cannot be parsed yields an empty string here,
        // not the raw text.
        val target = parseServerDate(rawTime) ?: return ""
        // Both Calendars use the default zone, so "Today" means the same local calendar day, not
        // within the last 24 hours.
        val now = Calendar.getInstance().apply { timeInMillis = nowMs }
        val msgCal = Calendar.getInstance().apply { time = target }

        return when {
            now.get(Calendar.YEAR) == msgCal.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == msgCal.get(Calendar.DAY_OF_YEAR) -> "Today"
            isCalendarYesterday(target.time, nowMs) -> "Yesterday"
            else -> {
                // Dividers put the month first ("Jan 5"), while formatCalendarDate puts the day
                // first.
                val fmt = if (now.get(Calendar.YEAR) == msgCal.get(Calendar.YEAR)) "MMM d" else "MMM d, yyyy"
                SimpleDateFormat(fmt, Locale.getDefault()).apply {
                    timeZone = TimeZone.getDefault()
                }.format(target)
            }
        }
    }

    /** Inbox row label; same rules as [formatRelativeTime]. */
    fun formatInboxTime(rawTime: String?, nowMs: Long = System.currentTimeMillis()): String =
        formatRelativeTime(rawTime, nowMs)

    /**
     * Stepping now back one day before comparing year and day of year handles year boundaries: on
     * 1 January, the step rolls back to 31 December of the previous year.
     */
    private fun isCalendarYesterday(targetMs: Long, nowMs: Long): Boolean {
        val now = Calendar.getInstance().apply { timeInMillis = nowMs }
        val msg = Calendar.getInstance().apply { timeInMillis = targetMs }
        now.add(Calendar.DAY_OF_YEAR, -1)
        return now.get(Calendar.YEAR) == msg.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == msg.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * The year appears only when the target's local year differs from now's, giving "5 Jan" or "5
     * Jan 2023"; month names follow the default locale.
     */
    private fun formatCalendarDate(date: Date, nowMs: Long = System.currentTimeMillis()): String {
        val now = Calendar.getInstance().apply { timeInMillis = nowMs }
        val msgCal = Calendar.getInstance().apply { time = date }
        val sameYear = now.get(Calendar.YEAR) == msgCal.get(Calendar.YEAR)
        val fmt = if (sameYear) "d MMM" else "d MMM yyyy"
        return SimpleDateFormat(fmt, Locale.getDefault()).apply {
            timeZone = TimeZone.getDefault()
        }.format(date)
    }
}
