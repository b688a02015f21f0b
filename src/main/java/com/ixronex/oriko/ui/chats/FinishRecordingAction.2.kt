package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles everything finishRecording needs so one object can serve as the () -> Unit callback;
 * every call forwards the same captured scope, states, recorders and controller.
 */
private class FinishRecordingAction(
    private val scope: CoroutineScope,
    private val isRecording: MutableState<Boolean>,
    private val isRecordingLocked: MutableState<Boolean>,
    private val voiceRecorder: VoiceRecorder,
    private val videoRecorder: VideoCircleRecorder,
    private val controller: ChatController,
    private val recordingMode: MutableState<RecordingMode>
) : () -> Unit {
    override fun invoke() {
        finishRecording(
            scope = scope,
            isRecording = isRecording,
            isRecordingLocked = isRecordingLocked,
            voiceRecorder = voiceRecorder,
            videoRecorder = videoRecorder,
            controller = controller,
            recordingMode = recordingMode
        )
    }
}
