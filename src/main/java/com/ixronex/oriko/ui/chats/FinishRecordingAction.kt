package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FinishRecordingAction(
    private val scope: CoroutineScope,
    private val isRecordingState: MutableState<Boolean>,
    private val isRecordingLockedState: MutableState<Boolean>,
    private val voiceRecorder: VoiceRecorder,
    private val videoRecorder: VideoCircleRecorder,
    private val controller: ChatController,
    private val recordingModeState: MutableState<RecordingMode>,
) : () -> Unit {
    /**
     * invoke is not suspending, so the scope is passed on. finishRecording also gets both
     * recorders, the controller and the mode state.
     */
    override fun invoke() {
        finishRecording(
            scope, isRecordingState, isRecordingLockedState,
            voiceRecorder, videoRecorder, controller, recordingModeState
        )
    }
}
