/*
 * Bundles everything a click needs, so invoking the action launches one coroutine in the given
 * scope. That coroutine either downloads and opens the tapped item or requests the next page of
 * files, and the item's loadMoreRequested flag picks the branch. Each call starts its own
 * coroutine, so repeated clicks can run side by side.
 */
package com.ixronex.oriko.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.dto.ConversationMediaItemDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler of an entry in the files list: either opens the file or pages in more files.
internal data class MediaItemClickAction(
    val scope: CoroutineScope,
    val item: ConversationMediaItemDto,
    val context: Context,
    val isLoadingMedia: MutableState<Boolean>,
    val hasLoadedMedia: MutableState<Boolean>,
    val mediaCursor: MutableState<String?>,
    val mediaItems: MutableState<List<ConversationMediaItemDto>>,
    val errorMessage: MutableState<String?>,
    val conversationId: String,
    val isLoadingFiles: MutableState<Boolean>,
    val hasLoadedFiles: MutableState<Boolean>,
    val fileCursor: MutableState<String?>,
    val fileItems: MutableState<List<ConversationMediaItemDto>>,
    val downloadingFileId: MutableState<String?>,
) {
    /**
     * Returns at once because the work runs in scope. Cancelling that scope also cancels a pending
     * download or page load.
     */
    operator fun invoke() {
        if (!item.loadMoreRequested) {
            scope.launch {
                downloadMediaItem(item, context, downloadingFileId)
            }
        } else {
            scope.launch {
                loadFilesTab(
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
                )
            }
        }
    }
}
