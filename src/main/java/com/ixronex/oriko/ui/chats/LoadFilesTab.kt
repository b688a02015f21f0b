/*
 * Pages in more files for a conversation by passing all shared paging state to loadMore, tagged
 * with ContactInfoTab.FILES.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.dto.ConversationMediaItemDto

internal suspend fun loadFilesTab(
    isLoadingMedia: MutableState<Boolean>,
    hasLoadedMedia: MutableState<Boolean>,
    mediaCursor: MutableState<String?>,
    conversationId: String,
    mediaItems: MutableState<List<ConversationMediaItemDto>>,
    errorMessage: MutableState<String?>,
    isLoadingFiles: MutableState<Boolean>,
    hasLoadedFiles: MutableState<Boolean>,
    fileCursor: MutableState<String?>,
    fileItems: MutableState<List<ConversationMediaItemDto>>,
) {
    // The loading flags, cursors and lists for both tabs are passed, even though this is the files
    // variant. The trailing ContactInfoTab.FILES is the only argument that differs from
    // loadMediaTab.
    loadMore(
        isLoadingMedia,
        hasLoadedMedia,
        mediaCursor,
        conversationId,
        mediaItems,
        errorMessage,
        isLoadingFiles,
        hasLoadedFiles,
        fileCursor,
        fileItems,
        ContactInfoTab.FILES,
    )
}
