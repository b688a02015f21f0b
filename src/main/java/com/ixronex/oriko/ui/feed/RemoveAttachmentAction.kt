/*
 * Builds a click action that removes one attachment draft from the shared media list by matching
 * its id.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.ui.chats.AttachmentDraft

internal class RemoveAttachmentAction(
    private val media: MutableState<List<AttachmentDraft>>,
    private val draft: AttachmentDraft
) : () -> Unit {
    override fun invoke() {
        val current = media.value
        // Builds a new list instead of changing the current one, then assigns it as the new state
        // value. Every item whose id matches is dropped. For example, ids [a, b, c] with draft b
        // give [a, c].
        val removed = ArrayList<AttachmentDraft>()
        for (item in current) {
            if (item.id != draft.id) {
                removed.add(item)
            }
        }
        media.value = removed
    }
}
