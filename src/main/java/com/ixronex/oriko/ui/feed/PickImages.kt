/*
 * Loads each picked image URI in order as an attachment draft. Each success is added to the shared
 * media list, and each URI that is too large or fails to load shows a short toast.
 */
package com.ixronex.oriko.ui.feed

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.ixronex.oriko.R
import com.ixronex.oriko.ui.chats.AttachmentDraft
import com.ixronex.oriko.ui.chats.AttachmentLoadResult
import com.ixronex.oriko.ui.chats.loadImageAttachmentDraft

public suspend fun pickImages(
    uris: List<Uri>,
    context: Context,
    media: MutableState<List<AttachmentDraft>>,
): Unit {
    val iterator = uris.iterator()
    while (iterator.hasNext()) {
        // Each success assigns a new list with the draft appended, so readers of the state see a
        // fresh value.
        when (val result = loadImageAttachmentDraft(context, iterator.next())) {
            is AttachmentLoadResult.Success -> media.value = media.value + result.draft
            AttachmentLoadResult.TooLarge -> Toast.makeText(context, context.getString(R.string.chat_file_too_large), Toast.LENGTH_SHORT).show()
            AttachmentLoadResult.Failed -> Toast.makeText(context, context.getString(R.string.chat_attach_failed), Toast.LENGTH_SHORT).show()
        }
    }
}
