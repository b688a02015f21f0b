package com.ixronex.oriko.ui.chats

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Binds startRecording's arguments so the UI can hold a no-argument callback; both permission
 * launchers and all three recording states are passed on every call.
 */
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
