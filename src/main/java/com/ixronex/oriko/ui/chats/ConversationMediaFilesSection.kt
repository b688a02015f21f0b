package com.ixronex.oriko.ui.chats

import android.content.Intent
import android.net.Uri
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
 * Shows a conversation's media and files in two tabs. Each tab pages independently with its own
 * list, cursor and loading flags, so scrolling one never advances the other.
 */
@Composable
fun ConversationMediaFilesSection(
    conversationId: String,
    onOpenMediaViewer: (List<ConversationMediaItemDto>, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val selectedTab = remember { mutableStateOf(ContactInfoTab.MEDIA) }

    val mediaItems = remember { mutableStateOf<List<ConversationMediaItemDto>>(emptyList()) }
    val mediaCursor = remember { mutableStateOf<String?>(null) }
    val isLoadingMedia = remember { mutableStateOf(false) }
    val hasLoadedMedia = remember { mutableStateOf(false) }

    val fileItems = remember { mutableStateOf<List<ConversationMediaItemDto>>(emptyList()) }
    val fileCursor = remember { mutableStateOf<String?>(null) }
    val isLoadingFiles = remember { mutableStateOf(false) }
    val hasLoadedFiles = remember { mutableStateOf(false) }

    // Holds the id of the file being opened, so at most one row shows a spinner at a time.
    val openingFileId = remember { mutableStateOf<String?>(null) }
    // One message is shared by both tabs and by file opening. The latest failure overwrites any
    // earlier one.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    // Fetches the next page for one tab and appends it. The error is stored rather than rethrown,
    // so the caller's coroutine keeps running and the tab can retry on a later call.
    suspend fun loadMore(tab: ContactInfoTab) {
        when (tab) {
            ContactInfoTab.MEDIA -> {
                // Skip while a page is in flight or once the last page has been loaded.
                if (isLoadingMedia.value || (hasLoadedMedia.value && mediaCursor.value == null)) return
                isLoadingMedia.value = true
                try {
                    val page = apiCall { ServiceLocator.conversationsApi.media(conversationId, "media", cursor = mediaCursor.value) }
                    // Assigning a new concatenated list, rather than mutating the old one, is what
                    // lets Compose and the keyed remember below see the change.
                    mediaItems.value = mediaItems.value + page.items
                    mediaCursor.value = page.nextCursor
                    hasLoadedMedia.value = true
                } catch (e: Exception) {
                    errorMessage.value = e.message
                } finally {
                    isLoadingMedia.value = false
                }
            }
            ContactInfoTab.FILES -> {
                // Same guard as the media tab: skip while a request is in flight, or after a null
                // cursor marks the last page.
                if (isLoadingFiles.value || (hasLoadedFiles.value && fileCursor.value == null)) return
                isLoadingFiles.value = true
                try {
                    val page = apiCall { ServiceLocator.conversationsApi.media(conversationId, "files", cursor = fileCursor.value) }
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

    // Both first pages load one after the other at start, so switching tabs usually shows data
    // without waiting.
    LaunchedEffect(conversationId) {
        loadMore(ContactInfoTab.MEDIA)
        loadMore(ContactInfoTab.FILES)
    }

    // The key is the list instance, so the filter reruns only when a page is appended.
    val visualMedia = remember(mediaItems.value) {
        mediaItems.value.filter { it.type == AttachmentType.IMAGE || it.type == AttachmentType.VIDEO }
    }

    Column(modifier = modifier) {
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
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
                    if (mediaItems.value.isEmpty()) {
                        // The spinner shows only before the first response. An empty first page
                        // shows the message instead of spinning forever.
                        EmptyTabState(isLoading = isLoadingMedia.value && !hasLoadedMedia.value, message = stringResource(R.string.contact_info_no_media))
                    } else {
                        MediaGrid(
                            items = mediaItems.value,
                            onItemClick = { item ->
                                val index = visualMedia.indexOfFirst { it.id == item.id }
                                onOpenMediaViewer(visualMedia, index)
                            },
                            onLoadMore = { scope.launch { loadMore(ContactInfoTab.MEDIA) } },
                        )
                    }
                }
                ContactInfoTab.FILES -> {
                    if (fileItems.value.isEmpty()) {
                        EmptyTabState(isLoading = isLoadingFiles.value && !hasLoadedFiles.value, message = stringResource(R.string.contact_info_no_files))
                    } else {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(Radius.small),
                            color = MaterialTheme.colorScheme.surfaceContainer,
                        ) {
                            Column {
                                fileItems.value.forEachIndexed { index, item ->
                                    if (index == fileItems.value.lastIndex) {
                                        // Keyed on size, this runs once per page: when the last
                                        // row is composed, the next page is requested. A new page
                                        // changes the size, so the effect fires again at the new
                                        // last row.
                                        LaunchedEffect(fileItems.value.size) { loadMore(ContactInfoTab.FILES) }
                                    }
                                    FileRow(
                                        item = item,
                                        loading = openingFileId.value == item.id,
                                        onClick = {
                                            scope.launch {
                                                openingFileId.value = item.id
                                                try {
                                                    // NEW_TASK lets this start from a context that is
                                                    // not an Activity. If no app handles the URL, the
                                                    // thrown exception is caught below and shown as the
                                                    // error message.
                                                    context.startActivity(
                                                        Intent(Intent.ACTION_VIEW, Uri.parse(absoluteUrl(item)))
                                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                                    )
                                                } catch (e: Exception) {
                                                    errorMessage.value = e.message
                                                } finally {
                                                    // startActivity returns right after dispatch, so the
                                                    // spinner clears almost at once, whether the launch
                                                    // succeeded or failed.
                                                    openingFileId.value = null
                                                }
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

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
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(3f / ((items.size + 2) / 3).coerceAtLeast(1)),
        userScrollEnabled = false,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        itemsIndexed(items) { index, item ->
            if (index == items.lastIndex) {
                // Reaching the last cell requests the next page. The loadMore guard stops this
                // once the last page has loaded.
                LaunchedEffect(items.size) { onLoadMore() }
            }
            Box(
                modifier = Modifier
                    .aspectRatio(1f)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { onItemClick(item) },
                contentAlignment = Alignment.Center,
            ) {
                if (item.type == AttachmentType.VIDEO) {
                    Icon(
                        imageVector = Icons.Filled.PlayArrow,
                        contentDescription = null,
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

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
            Text(
                text = item.fileName ?: stringResource(R.string.chat_attach_file),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The size is formatted in locale-aware short units, such as "1.2 MB".
            Text(
                text = Formatter.formatShortFileSize(context, item.size),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ContactMediaViewer(
    items: List<ConversationMediaItemDto>,
    initialIndex: Int,
    onDismiss: () -> Unit,
) {
    // The upper bound is floored at 0 because coerceIn throws when max < min, which would happen
    // with an empty list. For example, with 5 items an index of 7 becomes 4, and -1 becomes 0.
    val startPage = initialIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    val pagerState = rememberPagerState(
        initialPage = startPage,
        pageCount = { items.size },
    )
    val zoomedImage = remember { mutableStateOf(false) }

    // The handler is registered before the early return so back always dismisses. An empty list
    // closes the viewer right away.
    BackHandler(onBack = onDismiss)

    if (items.isEmpty()) {
        onDismiss()
        return
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // Paging is turned off while an image is zoomed, so drag gestures pan the image instead of
        // flipping pages.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = !zoomedImage.value,
        ) { page ->
            val item = items[page]
            when {
                item.type == AttachmentType.VIDEO -> {
                    VideoPage(absoluteUrl(item))
                }
                else -> {
                    val url = absoluteUrl(item)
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
                // This placeholder keeps the close button at the end under SpaceBetween when there
                // is no counter.
                Box {}
            }

            Surface(shape = CircleShape, color = Color.Black.copy(alpha = 0.4f)) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
                }
            }
        }
    }
}
