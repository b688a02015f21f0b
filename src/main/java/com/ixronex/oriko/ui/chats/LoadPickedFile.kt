package com.ixronex.oriko.ui.chats

import android.content.Context
import android.net.Uri

internal suspend fun loadPickedFile(
    context: Context,
    uri: Uri,
    controller: ChatController
) {
    val result = loadFileAttachmentDraft(context, uri)
    // Every load result goes to handleAttachmentLoad; nothing here branches on it.
    handleAttachmentLoad(controller, context, result)
}
