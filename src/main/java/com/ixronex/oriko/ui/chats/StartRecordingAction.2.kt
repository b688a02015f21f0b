package com.ixronex.oriko.ui.chats

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Binds the launchers and recording state once, so callers get a no-argument callback that
 * forwards to startRecording with the same objects.
 */
internal fun startRecordingAction(
    context: Context,
    requestAudioPermission: ManagedActivityResultLauncher<String, Boolean>,
    requestVideoPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    recordingMode: MutableState<RecordingMode>,
    isRecording: MutableState<Boolean>,
    isRecordingLocked: MutableState<Boolean>
): () -> Unit = {
    startRecording(context, requestAudioPermission, requestVideoPermissions, recordingMode, isRecording, isRecordingLocked)
}
