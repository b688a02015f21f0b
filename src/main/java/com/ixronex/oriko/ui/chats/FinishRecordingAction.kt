/*
 * Ends a recording and sends it. The class binds finishRecording to a no-argument callback, and
 * the function clears the shared flags at once, then in a coroutine asks the mode's recorder for a
 * draft, attaches it and sends with empty text.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FinishRecordingAction(
    private val scope: CoroutineScope,
    private val isRecordingState: MutableState<Boolean>,
    private val isRecordingLockedState: MutableState<Boolean>,
    private val voiceRecorder: VoiceRecorder,
    private val videoRecorder: VideoCircleRecorder,
    private val controller: ChatController,
    private val recordingModeState: MutableState<RecordingMode>,
) : () -> Unit {
    override fun invoke() {
        finishRecording(
            scope, isRecordingState, isRecordingLockedState,
            voiceRecorder, videoRecorder, controller, recordingModeState
        )
    }
}

/** Stops the recording of the current mode and sends it as a message of its own. */
internal fun finishRecording(
    scope: CoroutineScope,
    isRecording: MutableState<Boolean>,
    isRecordingLocked: MutableState<Boolean>,
    voiceRecorder: VoiceRecorder,
    videoRecorder: VideoCircleRecorder,
    controller: ChatController,
    recordingMode: MutableState<RecordingMode>,
) {
    // With no active recording this returns, so a repeated call never launches a second finish or
    // send.
    if (!isRecording.value) return
    isRecording.value = false
    isRecordingLocked.value = false
    // The mode is captured before launching, so a mode change while finish() suspends cannot pick
    // the other recorder.
    val mode = recordingMode.value
    scope.launch {
        val draft = when (mode) {
            RecordingMode.VOICE -> voiceRecorder.finish()
            RecordingMode.VIDEO -> videoRecorder.finish()
        } ?: return@launch
        // The draft is attached before send, so the empty-text send carries it.
        controller.addAttachment(draft)
        controller.send("")
    }
}
