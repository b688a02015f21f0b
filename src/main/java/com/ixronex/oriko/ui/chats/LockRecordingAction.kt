/*
 * Sets the shared lock flag, without checking whether a recording is active; the class wraps
 * lockRecording as a no-argument callback.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableState

internal class LockRecordingAction(
    private val isRecordingLockedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        lockRecording(isRecordingLockedState)
    }
}

internal fun lockRecording(isRecordingLocked: MutableState<Boolean>) {
    isRecordingLocked.value = true
}
