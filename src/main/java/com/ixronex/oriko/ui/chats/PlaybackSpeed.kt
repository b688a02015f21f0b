/*
 * next() wraps past the last entry, so FASTEST steps back to NORMAL.
 */
package com.ixronex.oriko.ui.chats

/** Playback rates of voice and video notes, cycled by the speed chip. */
enum class PlaybackSpeed(val factor: Float, val label: String) {
    NORMAL(1f, "1x"),
    FAST(1.5f, "1.5x"),
    FASTEST(2f, "2x");

    fun next(): PlaybackSpeed = entries[(ordinal + 1) % entries.size]
}
