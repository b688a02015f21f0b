/*
 * Shows a conversation's shared attachments under two tabs, a three-column media grid and a file
 * list, plus a full-screen pager for viewing images and videos. Each tab keeps its own item list,
 * paging cursor, in-flight flag and loaded flag in remembered state. These state holders, not
 * their values, are passed into the suspend loaders, which append pages and update the flags that
 * the composables then read. Both tabs are fetched when the conversation id is first set, and the
 * grid can ask for further pages through its load-more callback. The viewer gets the image and
 * video list and a start index through onOpenMediaViewer, and it pages left and right through
 * them.
 */
package com.ixronex.oriko.ui.chats

import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.AttachmentType
import com.ixronex.oriko.network.dto.ConversationMediaItemDto
import com.ixronex.oriko.ui.theme.Radius
import kotlinx.coroutines.launch

/**
 * Owns all paging state for both tabs; the caller supplies only the conversation id and a callback
 * that receives the image and video list with the tapped item's position in it.
 */
@Composable
fun ConversationMediaFilesSection(
    conversationId: String,
    onOpenMediaViewer: (List<ConversationMediaItemDto>, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Starts on the media tab; switching tabs only changes which list is drawn and does not start
    // a load by itself.
    val selectedTab = remember { mutableStateOf(ContactInfoTab.MEDIA) }

    // Media tab state: the items gathered so far, the cursor sent as the before value for the next
    // page, whether a request is running, and whether at least one page has arrived.
    val mediaItems = remember { mutableStateOf<List<ConversationMediaItemDto>>(emptyList()) }
    val mediaCursor = remember { mutableStateOf<String?>(null) }
    val isLoadingMedia = remember { mutableStateOf(false) }
    val hasLoadedMedia = remember { mutableStateOf(false) }

    // The same four values for the files tab, kept apart so the two tabs page independently of
    // each other.
    val fileItems = remember { mutableStateOf<List<ConversationMediaItemDto>>(emptyList()) }
    val fileCursor = remember { mutableStateOf<String?>(null) }
    val isLoadingFiles = remember { mutableStateOf(false) }
    val hasLoadedFiles = remember { mutableStateOf(false) }

    // Id of a file being opened, handed to the file list content; the error text is shared by both
    // tabs and shown once above them.
    val openingFileId = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    // Keyed on the conversation id, so both initial loads run on first composition and again if
    // the id changes; they run one after the other inside this one coroutine.
    LaunchedEffect(conversationId) {
        loadMediaTab(isLoadingMedia, hasLoadedMedia, mediaCursor, conversationId, mediaItems, errorMessage, isLoadingFiles, hasLoadedFiles, fileCursor, fileItems)
        loadFilesTab(isLoadingMedia, hasLoadedMedia, mediaCursor, conversationId, mediaItems, errorMessage, isLoadingFiles, hasLoadedFiles, fileCursor, fileItems)
    }

    // Only images and videos go to the viewer; the filter reruns whenever a new list is assigned,
    // which happens on every appended page.
    val visualMedia = remember(mediaItems.value) {
        mediaItems.value.filter { it.type == AttachmentType.IMAGE || it.type == AttachmentType.VIDEO }
    }

    Column(modifier = modifier) {
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // One segmented button per enum entry; itemShape takes the index and the entry count
            // so the outer buttons get the rounded outer corners.
            ContactInfoTab.entries.forEachIndexed { index, tab ->
                SegmentedButton(
                    selected = selectedTab.value == tab,
                    onClick = { selectedTab.value = tab },
                    shape = SegmentedButtonDefaults.itemShape(index, ContactInfoTab.entries.size),
                    label = {
                        Text(
                            when (tab) {
                                ContactInfoTab.MEDIA -> stringResource(R.string.contact_info_media)
                                ContactInfoTab.FILES -> stringResource(R.string.contact_info_files)
                            }
                        )
                    },
                )
            }
        }

        // Last failure message from either tab's load, shown above whichever tab is selected.
        errorMessage.value?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 12.dp),
            )
        }

        Box(modifier = Modifier.padding(top = 10.dp)) {
            when (selectedTab.value) {
                ContactInfoTab.MEDIA -> {
                    // An empty list shows a spinner only while the first page is loading; after a
                    // page arrives, or after a failed first load clears the running flag, the
                    // no-media text is shown instead.
                    if (mediaItems.value.isEmpty()) {
                        EmptyTabState(isLoading = isLoadingMedia.value && !hasLoadedMedia.value, message = stringResource(R.string.contact_info_no_media))
                    } else {
                        // The tapped item is found by id in the filtered list, so the index counts
                        // only images and videos: with items [other type, image A, video B],
                        // tapping B passes [A, B] and index 1. Load-more runs the media loader in
                        // this section's scope, outside composition.
                        MediaGrid(
                            items = mediaItems.value,
                            onItemClick = { item ->
                                val index = visualMedia.indexOfFirst { it.id == item.id }
                                onOpenMediaViewer(visualMedia, index)
                            },
                            onLoadMore = { scope.launch { loadMediaTab(isLoadingMedia, hasLoadedMedia, mediaCursor, conversationId, mediaItems, errorMessage, isLoadingFiles, hasLoadedFiles, fileCursor, fileItems) } },
                        )
                    }
                }
                ContactInfoTab.FILES -> {
                    // Same empty-state rule as the media tab, driven by the files flags.
                    if (fileItems.value.isEmpty()) {
                        EmptyTabState(isLoading = isLoadingFiles.value && !hasLoadedFiles.value, message = stringResource(R.string.contact_info_no_files))
                    } else {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(Radius.Small),
                            color = MaterialTheme.colorScheme.surfaceContainer,
                        ) {
                            // Receives the state holders themselves, so the file list works on the
                            // same paging state, opening id and error text as this section.
                            ConversationMediaFilesContent(
                                fileItems, scope, context, conversationId, openingFileId, isLoadingMedia, hasLoadedMedia,
                                mediaCursor, mediaItems, errorMessage, isLoadingFiles, hasLoadedFiles, fileCursor,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fetches the next page for one tab and appends it, touching only that tab's four holders plus the
 * shared error text. The request names the tab's kind and passes the current cursor as before; the
 * returned nextCursor is stored, so a null cursor after a load means no further pages. On failure
 * the items, cursor and loaded flag stay as they were, so the same page can be requested again.
 */
internal suspend fun loadMore(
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
tab: ContactInfoTab,
) {
    when (tab) {
        ContactInfoTab.MEDIA -> {
            // Skip while a page is in flight or once the last page has been loaded.
            if (isLoadingMedia.value || (hasLoadedMedia.value && mediaCursor.value == null)) return
            // Set before the request, so a second call made while this one is suspended stops at
            // the guard instead of fetching the same cursor twice.
            isLoadingMedia.value = true
            try {
                val page = apiCall { ServiceLocator.conversationsApi.media(conversationId, "media", before = mediaCursor.value) }
                // Builds a new list rather than changing the old one, so observers see a changed
                // value; 30 items plus a page of 20 gives 50, in the order received.
                mediaItems.value = mediaItems.value + page.items
                mediaCursor.value = page.nextCursor
                // Set only after a success, so while it is false the guard lets a null cursor
                // through as the first request.
                hasLoadedMedia.value = true
            } catch (e: Exception) {
                // The message can be null, in which case any earlier error text is cleared.
                errorMessage.value = e.message
            } finally {
                // Cleared after success and failure alike, so a failed request does not block
                // later loads.
                isLoadingMedia.value = false
            }
        }
        ContactInfoTab.FILES -> {
            // Same steps as the media branch, using the files state and the "files" kind.
            if (isLoadingFiles.value || (hasLoadedFiles.value && fileCursor.value == null)) return
            isLoadingFiles.value = true
            try {
                val page = apiCall { ServiceLocator.conversationsApi.media(conversationId, "files", before = fileCursor.value) }
                fileItems.value = fileItems.value + page.items
                fileCursor.value = page.nextCursor
                hasLoadedFiles.value = true
            } catch (e: Exception) {
                errorMessage.value = e.message
            } finally {
                isLoadingFiles.value = false
            }
        }
    }
}

/**
 * Fixed 80dp placeholder, so the area under the tabs has the same height whether it shows the
 * spinner or the empty message.
 */
@Composable
private fun EmptyTabState(isLoading: Boolean, message: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (isLoading) {
            CircularProgressIndicator()
        } else {
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun MediaGrid(
    items: List<ConversationMediaItemDto>,
    onItemClick: (ConversationMediaItemDto) -> Unit,
    onLoadMore: () -> Unit,
) {
    // Sized to hold all rows instead of scrolling on its own: the ratio is 3 over the row count,
    // with rows = ceil(size / 3) computed as (size + 2) / 3. So 7 items give 3 rows and ratio 1,
    // and 3 items give 1 row and ratio 3. The minimum of one row keeps the ratio finite for an
    // empty list.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(3f / ((items.size + 2) / 3).coerceAtLeast(1)),
        userScrollEnabled = false,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Only the index is passed on, together with the whole list, and onLoadMore is handed to
        // each cell as its end-reached callback.
        itemsIndexed(items) { index, _ ->
            MediaGridItem(index, items, items, onReachedEnd = onLoadMore, onItemClick = onItemClick)
        }
    }
}

/**
 * While loading, the row ignores taps and a small spinner takes the place of the file icon, so a
 * second tap cannot fire onClick again during that time.
 */
@Composable
internal fun FileRow(
    item: ConversationMediaItemDto,
    loading: Boolean,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !loading, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null)
        }
        Column(modifier = Modifier.padding(start = 12.dp)) {
            // Falls back to a generic attachment label when the file has no name.
            Text(
                text = item.fileName ?: stringResource(R.string.chat_attach_file),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The byte count is formatted by the platform into a short size string with a unit.
            Text(
                text = Formatter.formatShortFileSize(context, item.size.toLong()),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Full-screen black pager over the given items, opened at initialIndex, with a page counter, a
 * save button and a close button drawn on top.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ContactMediaViewer(
    items: List<ConversationMediaItemDto>,
    initialIndex: Int,
    onDismiss: () -> Unit,
) {
    // Clamps the start page into the list: -1 becomes 0, 10 with 4 items becomes 3, and an empty
    // list gives 0.
    val startPage = initialIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    // The page count is read through a lambda, so the pager follows the current size of the list.
    val pagerState = rememberPagerState(
        initialPage = startPage,
        pageCount = { items.size },
    )
    // Set through the image page's callback; while it is true, swiping between pages is turned
    // off.
    val zoomedImage = remember { mutableStateOf(false) }
    // Passed to saveImage; while it is true the save button is disabled.
    val isSaving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Registered before the empty check, so back still dismisses on that path too.
    BackHandler(onBack = onDismiss)

    // With no items there is nothing to page through, so the viewer calls onDismiss at once and
    // draws nothing.
    if (items.isEmpty()) {
        onDismiss()
        return
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = !zoomedImage.value,
        ) { page ->
            val item = items[page]
            // Videos get a video page; every other type, images included, is shown as a zoomable
            // image.
            when {
                item.type == AttachmentType.VIDEO -> {
                    VideoPage(item.absoluteUrl())
                }
                else -> {
                    val url = item.absoluteUrl()
                    ZoomableImage(url) { zoomedImage.value = it }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(16.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The counter appears only with two or more items; the empty Box keeps a first child
            // in the row so SpaceBetween still pushes the buttons to the right edge.
            if (items.size > 1) {
                Surface(
                    shape = RoundedCornerShape(50),
                    color = Color.Black.copy(alpha = 0.4f),
                ) {
                    Text(
                        text = "${pagerState.currentPage + 1} / ${items.size}",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                    )
                }
            } else {
                Box {}
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // getOrNull gives null if currentPage falls outside the list, and the save button
                // is shown only when the current page is an image.
                val current = items.getOrNull(pagerState.currentPage)
                if (current?.type == AttachmentType.IMAGE) {
                    Surface(shape = CircleShape, color = Color.Black.copy(alpha = 0.4f)) {
                        IconButton(
                            onClick = { scope.launch { saveImage(context, current.absoluteUrl(), isSaving) } },
                            enabled = !isSaving.value,
                        ) {
                            Icon(Icons.Filled.Download, contentDescription = stringResource(R.string.action_save), tint = Color.White)
                        }
                    }
                }
                Surface(shape = CircleShape, color = Color.Black.copy(alpha = 0.4f)) {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.action_close), tint = Color.White)
                    }
                }
            }
        }
    }
}
