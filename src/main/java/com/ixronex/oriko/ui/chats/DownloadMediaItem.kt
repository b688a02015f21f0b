/*
 * Fetches a conversation attachment through the download cache, then opens it, exposing the item's
 * id in shared state only while the fetch runs.
 */
package com.ixronex.oriko.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ixronex.oriko.R
import com.ixronex.oriko.network.dto.ConversationMediaItemDto

internal suspend fun downloadMediaItem(
    item: ConversationMediaItemDto,
    context: Context,
    downloadingFileId: MutableState<String?>,
) {
    downloadingFileId.value = item.id
    // A null fileName falls back to "file".
    val file = AttachmentDownloadCache.file(context, item.absoluteUrl(), item.fileName ?: "file")
    downloadingFileId.value = null
    // A null download and a failed open lead to the same toast.
    if (file == null || !openFile(context, file, null)) {
        Toast.makeText(context, context.getString(R.string.chat_file_open_failed), Toast.LENGTH_SHORT).show()
    }
}
