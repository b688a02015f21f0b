/*
 * Renders a conversation's files as a column of rows, with a divider between rows. Each row gets a
 * remembered click handler that starts a download and, for the last row, asks for the next page.
 * Loading also starts on its own when the last row is composed. All loading and download state
 * lives in MutableState holders passed in by the caller and shared with loadFilesTab and
 * downloadMediaItem.
 */
package com.ixronex.oriko.ui.chats

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.network.dto.ConversationMediaItemDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ConversationMediaFilesContent(
    fileItems: MutableState<List<ConversationMediaItemDto>>,
    scope: CoroutineScope,
    context: Context,
    conversationId: String,
    downloadingFileId: MutableState<String?>,
    isLoadingMedia: MutableState<Boolean>,
    hasLoadedMedia: MutableState<Boolean>,
    mediaCursor: MutableState<String?>,
    mediaItems: MutableState<List<ConversationMediaItemDto>>,
    errorMessage: MutableState<String?>,
    isLoadingFiles: MutableState<Boolean>,
    hasLoadedFiles: MutableState<Boolean>,
    fileCursor: MutableState<String?>
) {
    Column {
        fileItems.value.forEachIndexed { index: Int, dto: ConversationMediaItemDto ->
            remember(
                scope,
                dto,
                context,
                conversationId
            ) {
                { onFileClick(
                    scope,
                    dto,
                    context,
                    downloadingFileId,
                    fileItems,
                    isLoadingMedia,
                    hasLoadedMedia,
                    mediaCursor,
                    conversationId,
                    mediaItems,
                    errorMessage,
                    isLoadingFiles,
                    hasLoadedFiles,
                    fileCursor
                ) }
            }.let { it: () -> Unit ->
                FileRow(
                    dto,
                    downloadingFileId.value == dto.id,
                    it
                )
            }
            // With 20 items the effect sits on index 19 keyed on 20. After a 15-item page it moves
            // to index 34, keyed on 35. An empty list composes no rows and requests nothing.
            if (index == fileItems.value.lastIndex) {
                // Keyed on size, this runs once per page: composing the last row requests the
                // next page, and a new page moves the last row.
                LaunchedEffect(fileItems.value.size) {
                    loadFilesTab(
                        isLoadingMedia, hasLoadedMedia, mediaCursor, conversationId, mediaItems, errorMessage,
                        isLoadingFiles, hasLoadedFiles, fileCursor, fileItems,
                    )
                }
            }
            // With 3 rows, only indexes 0 and 1 get a divider, so none follows the last row.
            if (index < fileItems.value.lastIndex) HorizontalDivider(Modifier.padding(start = 44.dp))
        }
    }
}

// Starts the download; clicking the last file in the list also starts the loading job
private fun onFileClick(
    scope: CoroutineScope,
    dto: ConversationMediaItemDto,
    context: Context,
    downloadingFileId: MutableState<String?>,
    fileItems: MutableState<List<ConversationMediaItemDto>>,
    isLoadingMedia: MutableState<Boolean>,
    hasLoadedMedia: MutableState<Boolean>,
    mediaCursor: MutableState<String?>,
    conversationId: String,
    mediaItems: MutableState<List<ConversationMediaItemDto>>,
    errorMessage: MutableState<String?>,
    isLoadingFiles: MutableState<Boolean>,
    hasLoadedFiles: MutableState<Boolean>,
    fileCursor: MutableState<String?>
) {
    // The download runs in its own coroutine, so a page load started below does not wait for it.
    scope.launch { downloadMediaItem(dto, context, downloadingFileId) }

    // Ids are compared, not positions, so the check holds even if the list was replaced since the
    // row was composed.
    if (dto.id == fileItems.value.last().id) {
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
                fileItems
            )
        }
    }
}
