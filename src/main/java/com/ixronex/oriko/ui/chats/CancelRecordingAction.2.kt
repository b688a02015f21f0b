package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableState

/**
 * Unlike FinishRecordingAction, this captures no coroutine scope and no controller, so
 * cancelRecording receives neither.
 */
private class CancelRecordingAction(
    private val voiceRecorder: VoiceRecorder,
    private val videoRecorder: VideoCircleRecorder,
    private val isRecording: MutableState<Boolean>,
    private val isRecordingLocked: MutableState<Boolean>,
    private val recordingMode: MutableState<RecordingMode>
) : () -> Unit {
    override fun invoke() {
        cancelRecording(
            voiceRecorder = voiceRecorder,
            videoRecorder = videoRecorder,
            isRecording = isRecording,
            isRecordingLocked = isRecordingLocked,
            recordingMode = recordingMode
        )
    }
}
