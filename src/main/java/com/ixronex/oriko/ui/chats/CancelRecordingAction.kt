/*
 * Cancels a voice or video recording. The class binds cancelRecording to a no-argument callback
 * over the recorders and shared Compose states, and the function discards through the recorder of
 * the current mode, then clears both flags.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableState

internal class CancelRecordingAction(
    private val voiceRecorder: VoiceRecorder,
    private val videoRecorder: VideoCircleRecorder,
    private val isRecordingState: MutableState<Boolean>,
    private val isRecordingLockedState: MutableState<Boolean>,
    private val recordingModeState: MutableState<RecordingMode>,
) : () -> Unit {
    override fun invoke() {
        cancelRecording(voiceRecorder, videoRecorder, isRecordingState, isRecordingLockedState, recordingModeState)
    }
}

internal fun cancelRecording(
    voiceRecorder: VoiceRecorder,
    videoRecorder: VideoCircleRecorder,
    isRecording: MutableState<Boolean>,
    isRecordingLocked: MutableState<Boolean>,
    recordingMode: MutableState<RecordingMode>,
) {
    when (recordingMode.value) {
        RecordingMode.VOICE -> voiceRecorder.cancel()
        RecordingMode.VIDEO -> videoRecorder.cancel()
    }
    // Both flags are reset even if no recording was active.
    isRecording.value = false
    isRecordingLocked.value = false
}
