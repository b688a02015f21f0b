/*
 * Pairs each mute choice with a label resource and turns it into an ISO-8601 UTC expiry string
 * based on the current clock.
 */
package com.ixronex.oriko.ui.chats

import androidx.annotation.StringRes
import com.ixronex.oriko.R
import java.time.Instant
import java.time.temporal.ChronoUnit

enum class MuteDuration(@StringRes val labelRes: Int) {
    ONE_HOUR(R.string.mute_one_hour),
    EIGHT_HOURS(R.string.mute_eight_hours),
    TWO_DAYS(R.string.mute_two_days),
    FOREVER(R.string.mute_forever);

    /** ISO-8601 instant the mute expires; forever is 9999-12-31T23:59:59Z. */
    fun untilIso(): String = when (this) {
        // Instant.toString prints UTC with a Z suffix, so 10:00:00Z becomes 11:00:00Z.
        ONE_HOUR -> Instant.now().plus(1, ChronoUnit.HOURS).toString()
        EIGHT_HOURS -> Instant.now().plus(8, ChronoUnit.HOURS).toString()
        // On Instant, DAYS means exact 24-hour spans, so this adds 48 hours.
        TWO_DAYS -> Instant.now().plus(2, ChronoUnit.DAYS).toString()
        FOREVER -> Instant.parse("9999-12-31T23:59:59Z").toString()
    }
}
