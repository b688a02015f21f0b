/*
 * Plays one URL with a Media3 ExoPlayer built for that URL. A DisposableEffect attaches a listener
 * to the player and returns a disposable that runs when the player changes or the page leaves
 * composition. The player draws into a TextureView hosted through AndroidView. A tap on the page
 * calls pause or play directly on the player, and the overlay reads the remembered state.
 */
package com.ixronex.oriko.ui.chats

import android.view.TextureView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.ixronex.oriko.R

/** A video in the media viewer: it starts when ready, loops, and a tap pauses or resumes it. */
@Composable
internal fun VideoPage(url: String) {
    val context = LocalContext.current
    // Every holder is keyed on url, so a new URL resets them along with the player instead of
    // keeping the previous video's values.
    val isPrepared = remember(url) { mutableStateOf(false) }
    val durationMs = remember(url) { mutableIntStateOf(0) }
    val positionMs = remember(url) { mutableIntStateOf(0) }
    val isPlaying = remember(url) { mutableStateOf(false) }
    // The player is built and prepared during composition, once per URL.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
        }
    }
    // Keyed on player: when the URL changes, the old player's disposable runs before a listener is
    // added to the new one. The state holders are only written by being handed to
    // VideoPlayerListener here.
    DisposableEffect(player) {
        val listener = VideoPlayerListener(player, isPrepared, durationMs, positionMs, isPlaying)
        player.addListener(listener)
        PlayerDisposable(player, listener)
    }

    // The tap checks player.isPlaying directly rather than the remembered isPlaying state.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable { if (player.isPlaying) player.pause() else player.play() },
        contentAlignment = Alignment.Center,
    ) {
        AndroidView(
            factory = { TextureView(it).also(player::setVideoTextureView) },
            modifier = Modifier.fillMaxSize(),
        )
        // The spinner shows until isPrepared becomes true. After that, the play icon shows only
        // while not playing, and nothing is overlaid during playback.
        if (!isPrepared.value) {
            CircularProgressIndicator(color = Color.White)
        } else if (!isPlaying.value) {
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = stringResource(R.string.chat_play_cd),
                tint = Color.White,
                modifier = Modifier.size(64.dp),
            )
        }
    }
}
