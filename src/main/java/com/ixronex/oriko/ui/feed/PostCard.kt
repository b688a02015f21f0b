/*
 * Renders one feed post as a row: the author's avatar on the left, then a column with the author
 * header, an optional overflow menu, a markdown body, media and like, share and comment counters.
 * The card keeps only the menu's open flag as local state. Every action goes up through caller
 * callbacks, and each menu item needs both the post's permission flag and a supplied handler.
 * Media passes through PostMediaGrid, which sorts items by order and reports taps by their index
 * in that sorted list. absoluteMediaUrl resolves relative media paths against the API base URL.
 */
package com.ixronex.oriko.ui.feed

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixronex.oriko.R
import com.ixronex.oriko.network.AppConfig
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.network.dto.PostMediaDto
import com.ixronex.oriko.ui.chats.Avatar
import com.ixronex.oriko.ui.chats.MarkdownBubbleText
import com.ixronex.oriko.ui.theme.AvatarSize
import com.ixronex.oriko.ui.theme.Radius
import com.ixronex.oriko.ui.theme.Spacing
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.min
import kotlin.ranges.coerceIn

@Composable
fun PostCard(
    post: PostDto,
    onLike: () -> Unit,
    onComment: () -> Unit = {},
    onShare: () -> Unit = {},
    onProfileClick: () -> Unit = {},
    onEdit: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onReport: (() -> Unit)? = null,
    onMediaClick: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Remembered per card so recomposition keeps the menu open; the button sets it and both
    // dismissal and every item click clear it.
    var showMenu by remember { mutableStateOf(false) }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // The avatar and the name column below both call onProfileClick, so either one opens the
        // author's profile.
        Box(modifier = Modifier.clickable(onClick = onProfileClick)) {
            Avatar(
                post.profile.displayName,
                post.profile.id,
                post.profile.avatarUrl,
                AvatarSize.Medium,
            )
        }
        Column(modifier = Modifier.padding(start = Spacing.sm).weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f).clickable(onClick = onProfileClick)) {
                    Text(
                        post.profile.displayName,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "@${post.profile.username}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                val context = LocalContext.current
                // The timestamp sits between the weighted name column and the menu button, so long
                // names shrink rather than pushing it off the row.
                Text(
                    text = formatRelativeTime(context, post.createdAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // An item needs both the server flag and a non-null handler, so a caller can hide
                // Edit or Delete just by passing null.
                val showEdit = post.canEdit && onEdit != null
                val showDelete = post.canDelete && onDelete != null
                // Reporting is offered only on posts the viewer can neither edit nor delete
                val showReport = !post.canEdit && !post.canDelete && onReport != null

                // The whole button is omitted when no item would show. For example, canEdit true
                // with onEdit and onDelete both null yields no Edit or Delete, and no Report
                // because canEdit is set.
                if (showEdit || showDelete || showReport) {
                    Box {
                        IconButton(
                            onClick = { showMenu = true },
                            modifier = Modifier.size(32.dp),
                        ) {
                            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.feed_more_cd))
                        }
                        DropdownMenu(
                            expanded = showMenu,
                            onDismissRequest = { showMenu = false },
                            shape = RoundedCornerShape(Radius.Medium),
                        ) {
                            if (showEdit) {
                                DropdownMenuItem(
                                    text = { Text("Edit") },
                                    onClick = { showMenu = false; onEdit?.invoke() },
                                    leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) },
                                )
                            }
                            if (showDelete) {
                                DropdownMenuItem(
                                    text = { Text("Delete") },
                                    onClick = { showMenu = false; onDelete?.invoke() },
                                    leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null) },
                                )
                            }
                            if (showReport) {
                                DropdownMenuItem(
                                    text = { Text("Report") },
                                    onClick = { showMenu = false; onReport?.invoke() },
                                    leadingIcon = { Icon(Icons.Filled.Flag, contentDescription = null) },
                                )
                            }
                        }
                    }
                }
            }

            // A null, empty or whitespace-only body renders nothing, so there is no empty gap
            // above the media.
            post.body?.takeIf { it.isNotBlank() }?.let { body ->
                MarkdownBubbleText(
                    text = body,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(top = Spacing.xs),
                )
            }

            // The guard matters because PostMediaGrid's multi-item branch would compute zero
            // columns for an empty list, and neither a zero-column grid nor a zero aspect ratio is
            // accepted.
            if (post.media.isNotEmpty()) {
                PostMediaGrid(
                    media = post.media,
                    onMediaClick = onMediaClick,
                    modifier = Modifier.padding(top = Spacing.sm),
                )
            }

            Row(
                modifier = Modifier.padding(top = Spacing.sm),
                horizontalArrangement = Arrangement.spacedBy(Spacing.xl),
                verticalAlignment = Alignment.Top,
            ) {
                // A liked post shows a filled heart, and both icon and count take the error
                // colour. Otherwise it shows an outline in the muted colour.
                CountAction(
                    icon = if (post.likedByViewer) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    count = post.likeCount,
                    tint = if (post.likedByViewer) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    onClick = onLike,
                )
                CountAction(
                    icon = Icons.Filled.Share,
                    count = post.shareCount,
                    onClick = onShare,
                )
                CountAction(
                    icon = Icons.Filled.ChatBubbleOutline,
                    count = post.commentCount,
                    onClick = onComment,
                )
            }
        }
    }
}

/**
 * Draws one icon-plus-number counter. The whole row is the click target, the one tint colours both
 * icon and number, and the icon has no content description.
 */
@Composable
private fun CountAction(
    icon: ImageVector,
    count: Int,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = tint)
        Spacer(Modifier.width(4.dp))
        Text(
            text = "$count",
            style = MaterialTheme.typography.bodySmall,
            color = tint,
        )
    }
}

/**
 * Shows a single item at its own clamped shape, or several items as square tiles in up to three
 * columns. The Int passed to onMediaClick indexes the list sorted by order, not the caller's
 * original list.
 */
@Composable
private fun PostMediaGrid(
    media: List<PostMediaDto>,
    onMediaClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ordered = media.sortedBy { it.order }
    when {
        ordered.size == 1 -> {
            val m = ordered.first()
            // Width over height, falling back to square when height is zero or negative. A
            // 4000×1000 image gives 4, which the clamp below cuts to 2, so very wide or tall
            // images are cropped to 2:1 or 1:2.
            val ratio = if (m.height > 0) m.width.toFloat() / m.height else 1f
            AsyncImage(
                model = absoluteMediaUrl(m.url),
                contentDescription = null,
                modifier = modifier
                    .fillMaxWidth()
                    .aspectRatio(ratio.coerceIn(0.5f, 2f))
                    .clip(RoundedCornerShape(Radius.Small))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { onMediaClick(0) },
                contentScale = ContentScale.Crop,
            )
        }
        else -> {
            // Two items give two columns and three or more give three.
            val cols = min(ordered.size, 3)
            LazyVerticalGrid(
                columns = GridCells.Fixed(cols),
                modifier = modifier.fillMaxWidth().aspectRatio(cols / 1f),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                itemsIndexed(
                    items = ordered,
                    key = { _, m -> m.id },
                ) { index, m ->
                    AsyncImage(
                        model = absoluteMediaUrl(m.url),
                        contentDescription = null,
                        modifier = Modifier
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(Radius.Small / 2))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable { onMediaClick(index) },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
    }
}

/**
 * Any URL beginning with "http", including https, is kept as is. Anything else is appended to
 * AppConfig.apiBaseUrl by plain concatenation, so "/media/a.jpg" becomes the base followed by
 * "/media/a.jpg", and slashes must already line up between the two.
 */
fun absoluteMediaUrl(url: String): String =
    if (url.startsWith("http")) url else AppConfig.apiBaseUrl + url
