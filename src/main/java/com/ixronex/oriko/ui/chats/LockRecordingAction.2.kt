package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableState

/**
 * Wraps lockRecording as a plain () -> Unit callback bound to one isRecordingLocked state.
 */
private class LockRecordingAction(
    private val isRecordingLocked: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        lockRecording(isRecordingLocked)
    }
}
