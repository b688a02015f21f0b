/*
 * Turns an ISO-8601 instant into a localised "time ago" label from string resources. It picks the
 * largest unit that fits the age in whole minutes: minutes, hours, days or 30-day months.
 */
package com.ixronex.oriko.ui.feed

import android.content.Context
import com.ixronex.oriko.R
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Returns an empty string when the timestamp cannot be parsed as an ISO-8601 instant, so a
 * malformed date leaves the label blank instead of failing the card.
 */
fun formatRelativeTime(context: Context, isoInstant: String): String {
    val instant = try {
        Instant.parse(isoInstant)
    } catch (_: Throwable) {
        null
    } ?: return ""

    // Whole minutes, truncated. A timestamp in the future gives a negative count and falls into
    // the "now" branch.
    val minutes = ChronoUnit.MINUTES.between(instant, Instant.now())
    return when {
        minutes < 1 -> context.getString(R.string.time_now)
        // Example: 59 minutes shows as 59 minutes ago; at 60 the age moves to the hours branch.
        minutes < 60 -> context.getString(R.string.time_minutes_ago, minutes)
        // 1440 minutes is one day. Integer division floors, so 90 minutes shows as 1 hour and 1439
        // minutes as 23 hours.
        minutes < 1440 -> context.getString(R.string.time_hours_ago, minutes / 60)
        // 43200 minutes is 30 days. A 50000-minute-old post shows 34 days, and anything older
        // shows whole 30-day months.
        minutes < 43200 -> context.getString(R.string.time_days_ago, minutes / 1440)
        else -> context.getString(R.string.time_months_ago, minutes / 43200)
    }
}
