/*
 * Starts a voice or video recording on a press. The class binds startRecording to a no-argument
 * callback over the context, both permission launchers and the shared states; the function checks
 * the current mode's permissions, launches a request if any is missing, else sets the recording
 * flag.
 */
package com.ixronex.oriko.ui.chats

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class StartRecordingAction(
    private val context: Context,
    private val requestAudioPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val requestVideoPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val recordingModeState: MutableState<RecordingMode>,
    private val isRecordingState: MutableState<Boolean>,
    private val isRecordingLockedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        startRecording(
            context, requestAudioPermission, requestVideoPermissions,
            recordingModeState, isRecordingState, isRecordingLockedState
        )
    }
}

/**
 * Marks a recording as started when the permissions of the current mode are held; otherwise asks
 * for them and leaves the recording to the next press.
 */
internal fun startRecording(
    context: Context,
    requestAudioPermission: ManagedActivityResultLauncher<String, Boolean>,
    requestVideoPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    recordingMode: MutableState<RecordingMode>,
    isRecording: MutableState<Boolean>,
    isRecordingLocked: MutableState<Boolean>,
) {
    // A press while already recording changes nothing, so an active recording's lock is not reset.
    if (isRecording.value) return
    val needed = when (recordingMode.value) {
        RecordingMode.VOICE -> arrayOf(Manifest.permission.RECORD_AUDIO)
        // Video needs camera and microphone, voice only the microphone.
        RecordingMode.VIDEO -> arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }
    // Only entries not granted remain; in VIDEO mode with only RECORD_AUDIO granted, missing is
    // [CAMERA].
    val missing = needed.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
    if (missing.isNotEmpty()) {
        when (recordingMode.value) {
            RecordingMode.VOICE -> requestAudioPermission.launch(Manifest.permission.RECORD_AUDIO)
            // Requests both video permissions even when only one is missing.
            RecordingMode.VIDEO -> requestVideoPermissions.launch(needed)
        }
        return
    }
    // The lock is cleared before the flag is set, so a new recording never starts locked.
    isRecordingLocked.value = false
    isRecording.value = true
}
