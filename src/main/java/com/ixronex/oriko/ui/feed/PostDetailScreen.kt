/*
 * Shows one post with its comments and a comment composer, and swaps the whole screen for a
 * report, edit, share or media viewer screen while the matching local flag is set.
 * PostDetailScreen keeps one PostDetailController per post id, starts its load in a
 * DisposableEffect and collects the controller's flows for the post, comments, loading, sending,
 * error and public-profile prompt. The draft, reply target, edited comment and reported comment
 * live in MutableState holders that are passed as objects to send, PostCommentItem and SendAction,
 * so those can read and write them outside composition. send chooses between posting a new comment
 * and editing one, and CommentComposer and CommentRow only draw and forward callbacks.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.PostCommentDto
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.network.dto.ReportTargetType
import com.ixronex.oriko.ui.chats.Avatar
import com.ixronex.oriko.ui.common.LoadingState
import com.ixronex.oriko.ui.support.ReportContentScreen
import com.ixronex.oriko.ui.theme.AvatarSize
import com.ixronex.oriko.ui.theme.Radius
import com.ixronex.oriko.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Single-post screen: the post, its comments and a comment composer,
 * backed by a [PostDetailController].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostDetailScreen(
    post: PostDto,
    currentUserId: String,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit = {},
) {
    // Keyed on post.id, so a new controller is built only when the id changes; a recomposition
    // with a newer PostDto for the same id keeps the existing controller and its loaded state.
    val controller = remember(post.id) { PostDetailController(ServiceLocator.feedApi, post) }
    val scope = rememberCoroutineScope()
    // Keyed on the controller, so loading starts once per controller, and the returned
    // PostDetailDisposable is the disposal result that runs when the controller changes or the
    // screen leaves composition.
    DisposableEffect(controller) {
        // The scope comes from rememberCoroutineScope, so this load is cancelled when the screen
        // leaves composition.
        scope.launch { loadPostDetail(controller) }
        PostDetailDisposable()
    }

    // Everything below reads livePost rather than the post parameter, so changes that go through
    // the controller, such as apply after an edit or toggleLike, appear without a new parameter.
    val livePost by controller.post.collectAsState()
    val comments by controller.comments.collectAsState()
    val isLoading by controller.isLoading.collectAsState()
    val isSending by controller.isSending.collectAsState()
    val error by controller.errorMessage.collectAsState()
    val needsPublicProfile by controller.needsPublicProfile.collectAsState()

    // The dialog stays up while the controller's flag is true, and both of its buttons only clear
    // that flag.
    if (needsPublicProfile) {
        NeedsPublicProfileDialog(
            onDismiss = { controller.dismissNeedsPublicProfile() },
            onOpenSettings = { controller.dismissNeedsPublicProfile() },
        )
    }

    // The holder object and the delegated var point at the same state, so writes made by send or
    // by the comment items show up in draft here, and the reverse.
    val draftState = remember { mutableStateOf("") }
    var draft by draftState
    val replyingToState = remember { mutableStateOf<PostCommentDto?>(null) }
    var replyingTo by replyingToState
    val editingState = remember { mutableStateOf<PostCommentDto?>(null) }
    var editing by editingState
    val reportingCommentState = remember { mutableStateOf<PostCommentDto?>(null) }
    // All of these remember calls sit above the first early return, so they run on every
    // composition and keep their values while a subscreen replaces the list.
    var isEditingPost by remember { mutableStateOf(false) }
    var isSharingPost by remember { mutableStateOf(false) }
    var mediaViewerIndex by remember { mutableStateOf<Int?>(null) }
    var isReportingPost by remember { mutableStateOf(false) }
    var reportingCommentDto by reportingCommentState

    // The subscreens are checked in a fixed order: report post, report comment, edit post, share,
    // media viewer. The first one that is set wins and returns early; for example, with
    // isEditingPost true and mediaViewerIndex set, only the editor shows.
    if (isReportingPost) {
        ReportContentScreen(
            targetType = ReportTargetType.POST,
            targetId = livePost.id,
            onBack = { isReportingPost = false },
        )
        return
    }

    // Set when a comment's report action fires, and cleared by this screen's back action, which
    // brings the list back.
    reportingCommentDto?.let { comment ->
        ReportContentScreen(
            targetType = ReportTargetType.COMMENT,
            targetId = comment.id,
            onBack = { reportingCommentDto = null },
        )
        return
    }

    // onSaved pushes the updated post into the controller before it closes the editor, so livePost
    // already holds the edit when the list comes back.
    if (isEditingPost) {
        EditPostScreen(
            post = livePost,
            onBack = { isEditingPost = false },
            onSaved = { updated ->
                controller.apply(updated)
                isEditingPost = false
            },
        )
        return
    }

    if (isSharingPost) {
        SharePostScreen(
            post = livePost,
            currentUserId = currentUserId,
            onBack = { isSharingPost = false },
            onShared = { isSharingPost = false },
        )
        return
    }

    // startIndex is used as a position in this list sorted by order; for example, media with
    // orders 2, 0, 1 become the URLs for orders 0, 1, 2, and index 1 opens the item with order 1.
    mediaViewerIndex?.let { startIndex ->
        val urls = livePost.media.sortedBy { it.order }.map { absoluteMediaUrl(it.url) }
        PostMediaViewerScreen(
            urls = urls,
            startIndex = startIndex,
            onDismiss = { mediaViewerIndex = null },
        )
        return
    }

    // The Scaffold padding and imePadding keep the composer above the system bars and the
    // keyboard.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.post_title)) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).imePadding()) {
            // weight(1f) gives the list all the height the composer below does not use.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The spinner replaces the list only when nothing is shown yet; a reload that
                // happens while comments are already present keeps the list on screen.
                if (isLoading && comments.isEmpty()) {
                    LoadingState(modifier = Modifier.align(Alignment.Center))
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // The post is the first lazy item, so it scrolls away together with the
                        // comments instead of staying pinned.
                        item {
                            PostHeaderView(
                                post = livePost,
                                scope = scope,
                                controller = controller,
                                onOpenProfile = onOpenProfile,
                                onBack = onBack,
                                onOpenMedia = { index -> mediaViewerIndex = index },
                                onShare = { isSharingPost = true },
                                onEdit = { isEditingPost = true },
                                onReport = { isReportingPost = true },
                            )
                        }

                        item {
                            HorizontalDivider()
                        }

                        // Comments come oldest first, so the newest are shown last.
                        val commentItem = PostCommentItem(comments, scope, controller, onOpenProfile, comments, replyingToState, editingState, draftState, reportingCommentState)
                        // Each row is keyed by its comment id, so row state such as an open menu
                        // follows the comment when the list changes; LazyColumn requires unique
                        // keys, and a duplicate id would make it throw.
                        items(comments.size, key = ItemKeyFunction(PostCommentDto::id, comments)) { index -> commentItem(this, index) }

                        // Shows the empty message once loading has finished and the controller
                        // holds no comments.
                        if (comments.isEmpty() && !isLoading) {
                            item {
                                Text(
                                    stringResource(R.string.no_comments_yet),
                                    modifier = Modifier.padding(Spacing.lg),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }

                // The error floats over the bottom of the list area for as long as the
                // controller's errorMessage is non-null; nothing on this screen clears it.
                error?.let {
                    Text(it, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }

            // Cancel clears reply, edit and draft together.
            CommentComposer(
                text = draft,
                onTextChange = { draft = it },
                replyingTo = replyingTo,
                editingComment = editing,
                onCancelReply = {
                    replyingTo = null
                    editing = null
                    draft = ""
                },
                enabled = !isSending,
                onSend = remember(scope, controller) { SendAction(scope, draftState, editingState, controller, replyingToState) },
            )
        }
    }
}

/**
 * Reads the draft and the edited comment before it launches, so text typed after the tap does not
 * change what is sent. The text is passed as it is, without trimming, even though the send button
 * checks the trimmed text.
 */
internal fun send(
    scope: CoroutineScope,
    draftState: MutableState<String>,
    editingState: MutableState<PostCommentDto?>,
    controller: PostDetailController,
    replyingToState: MutableState<PostCommentDto?>,
) {
    val text = draftState.value
    val edited = editingState.value
    scope.launch {
        // No edit in progress means a new comment, which becomes a reply when a reply target is
        // set; for example, replying to a comment with id c1 passes c1 as parentId.
        if (edited == null) {
            val parentId = replyingToState.value?.id
            // The reply target and the draft are cleared before sendComment runs, so they are
            // empty whatever the call's outcome.
            replyingToState.value = null
            draftState.value = ""
            controller.sendComment(text, parentId)
        } else {
            // An edit clears its state only when editComment returns true; on false, the draft and
            // edit mode stay so the user can try again. The reply target is left untouched here.
            if (controller.editComment(edited, text)) {
                editingState.value = null
                draftState.value = ""
            }
        }
    }
}

/**
 * Draws an optional context bar over a pill-shaped text field and a round send button. When both a
 * reply target and an edited comment are set, the reply bar wins because it is checked first.
 */
@Composable
private fun CommentComposer(
    text: String,
    onTextChange: (String) -> Unit,
    replyingTo: PostCommentDto?,
    editingComment: PostCommentDto?,
    onCancelReply: () -> Unit,
    enabled: Boolean,
    onSend: () -> Unit,
) {
    Column(modifier = Modifier) {
        // Context bar
        if (replyingTo != null) {
            // Both bars get the same cancel callback, which in this screen clears the reply, the
            // edit and the draft together.
            ComposerContextBar(
                title = stringResource(R.string.post_reply_to, replyingTo.author.displayName),
                onCancel = onCancelReply,
            )
        } else if (editingComment != null) {
            ComposerContextBar(
                title = stringResource(R.string.post_editing_title),
                onCancel = onCancelReply,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.sm, vertical = Spacing.sm),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // RoundedCornerShape(50) uses 50 percent corners, which makes the 44dp-minimum field a
            // pill; weight(1f) lets it take the width the send button leaves.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp),
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Box(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The field is disabled while a send is in progress, and it grows up to four
                    // lines before its content starts to scroll.
                    BasicTextField(
                        value = text,
                        onValueChange = onTextChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enabled,
                        textStyle = MaterialTheme.typography.bodyLarge.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                        ),
                        maxLines = 4,
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        decorationBox = { innerTextField ->
                            if (text.isEmpty()) {
                                // The placeholder is drawn under the inner field only while the
                                // text is empty, so the cursor still shows on top of it.
                                Text(
                                    stringResource(R.string.post_comment_placeholder),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                            innerTextField()
                        },
                    )
                }
            }
            // Whitespace-only text counts as empty; for example, a draft of three spaces greys out
            // the button and disables it.
            val sendEnabled = text.trim().isNotEmpty()
            Surface(
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                color = if (sendEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
            ) {
                // Tapping requires both conditions: no send in progress and text that is not blank
                // after trimming.
                IconButton(
                    onClick = onSend,
                    enabled = enabled && sendEnabled,
                ) {
                    Icon(
                        imageVector = Icons.Filled.ArrowUpward,
                        contentDescription = stringResource(R.string.post_send_comment_cd),
                        tint = if (sendEnabled) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * A one-line label with a close button, shown above the composer while a reply or edit is active.
 */
@Composable
private fun ComposerContextBar(
    title: String,
    onCancel: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        IconButton(
            onClick = onCancel,
            modifier = Modifier.size(28.dp),
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Draws one comment with its author, time, optional quoted parent, body, and reply and like
 * actions, plus a long-press menu. Menu items depend on the comment's flags: Reply always, Edit
 * when canEdit, Delete when canDelete, Report when canEdit is false. A comment that can be deleted
 * but not edited shows both Delete and Report.
 */
@Composable
fun CommentRow(
    comment: PostCommentDto,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onLike: () -> Unit,
    onReport: () -> Unit,
    onOpenProfile: (String) -> Unit = {},
) {
    // Local to each row; the lazy key on the comment id keeps it attached to the right comment.
    var showMenu by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // When asProfile is set, its name, id and username each replace the author's, so the comment
    // shows under that profile.
    val displayName = comment.asProfile?.displayName ?: comment.author.displayName
    val userId = comment.asProfile?.id ?: comment.author.userId
    // A null username makes the avatar and the name unclickable instead of opening a profile with
    // no name.
    val username = comment.asProfile?.username ?: comment.author.username

    Box(Modifier) {
        // The empty onClick is there because combinedClickable needs one; a long press opens the
        // menu and a plain tap does nothing.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onLongClick = { showMenu = true }, onClick = { })
                .padding(horizontal = Spacing.lg, vertical = Spacing.xs),
            verticalAlignment = Alignment.Top,
        ) {
            Avatar(
                name = displayName,
                seed = userId,
                size = AvatarSize.Small,
                modifier = Modifier.clickable(enabled = username != null) { if (username != null) onOpenProfile(username) },
            )
            Column(modifier = Modifier.padding(start = Spacing.sm).weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        displayName,
                        modifier = Modifier.clickable(enabled = username != null) { if (username != null) onOpenProfile(username) },
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    // An edited comment shows its edit time with the edited label; otherwise it
                    // shows the creation time, both as relative time.
                    Text(
                        text = comment.editedAt?.let { stringResource(R.string.post_edited_at, formatRelativeTime(context, it)) } ?: formatRelativeTime(context, comment.createdAt),
                        modifier = Modifier.padding(start = Spacing.xs),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The quoted parent is cut to one ellipsized line, and a null parent body is shown
                // as an empty quote.
                if (comment.replyTo != null) {
                    Text(
                        text = stringResource(R.string.post_quoted_reply, comment.replyTo.author.displayName, comment.replyTo.body ?: ""),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Text(comment.body, style = MaterialTheme.typography.bodyMedium)
                Row(
                    modifier = Modifier.padding(top = Spacing.xs),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = stringResource(R.string.post_reply),
                        modifier = Modifier.clickable(onClick = onReply),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Row(
                        modifier = Modifier.clickable(onClick = onLike),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = if (comment.likedByViewer) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = if (comment.likedByViewer) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // A count of zero hides the number and its spacer, so only the heart
                        // shows.
                        if (comment.likeCount > 0) {
                            Spacer(Modifier.width(4.dp))
                            Text(
                                comment.likeCount.toString(),
                                color = if (comment.likedByViewer) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
            }
        }

        // The menu opens from the Box around the row, and each item closes it before it runs its
        // callback.
        DropdownMenu(
            expanded = showMenu,
            onDismissRequest = { showMenu = false },
            shape = RoundedCornerShape(Radius.Medium),
        ) {
            // Comment menu; authors can edit, everyone else can report
            DropdownMenuItem(
                text = { Text(stringResource(R.string.post_reply)) },
                onClick = { showMenu = false; onReply() },
                leadingIcon = { Icon(Icons.AutoMirrored.Filled.Reply, null) },
            )
            if (comment.canEdit) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.post_edit)) },
                    onClick = { showMenu = false; onEdit() },
                    leadingIcon = { Icon(Icons.Filled.Edit, null) },
                )
            }
            if (comment.canDelete) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.post_delete)) },
                    onClick = { showMenu = false; onDelete() },
                    leadingIcon = { Icon(Icons.Filled.Delete, null) },
                )
            }
            // Report is offered only on comments the viewer cannot edit.
            if (!comment.canEdit) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.post_report)) },
                    onClick = { showMenu = false; onReport() },
                    leadingIcon = { Icon(Icons.Filled.Flag, null) },
                )
            }
        }
    }
}

/** The post itself at the top of the detail screen; deleting it goes back. */
@Composable
private fun PostHeaderView(
    post: PostDto,
    scope: CoroutineScope,
    controller: PostDetailController,
    onOpenProfile: (String) -> Unit,
    onBack: () -> Unit,
    onOpenMedia: (Int) -> Unit,
    onShare: () -> Unit,
    onEdit: () -> Unit,
    onReport: () -> Unit,
) {
    // Like and delete run in the screen's scope; the screen goes back only when deletePost returns
    // true, so a failed delete leaves the post on screen.
    PostCard(
        post = post,
        onLike = { scope.launch { controller.toggleLike() } },
        onShare = onShare,
        onProfileClick = { onOpenProfile(post.profile.username) },
        onEdit = onEdit,
        onDelete = { scope.launch { if (controller.deletePost()) onBack() } },
        onReport = onReport,
        onMediaClick = onOpenMedia,
    )
}
