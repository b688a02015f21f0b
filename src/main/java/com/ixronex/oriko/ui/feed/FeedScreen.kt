package com.ixronex.oriko.ui.feed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.ixronex.oriko.R
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.network.dto.ReportTargetType
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.realtime.SocketEvent
import com.ixronex.oriko.ui.common.EmptyState
import com.ixronex.oriko.ui.common.LoadingState
import com.ixronex.oriko.ui.support.ReportContentScreen
import kotlinx.coroutines.launch

/**
 * Единый экран «Лента» с локальным состоянием навигации.
 *
 * Feed screen with a local navigation state machine: taps on navigation targets (profile, search,
 * notifications, posts) switch the local [FeedRoute] state, and the system back gesture is handled
 * via [BackHandler] to return to [FeedRoute.List].
 *
 * @param currentUserId Текущий пользователь. | The current user.
 * @param composeSignal Счётчик; при значении > 0 открывается экран создания поста. | Counter; a value > 0 opens the "Create post" screen.
 * @param onComposeHandled Колбэк, вызываемый после обработки [composeSignal]. | Callback invoked after [composeSignal] has been handled.
 * @param onOpenConversation Колбэк для открытия чата. | Callback to open a chat.
 * @param onOpenUser Колбэк для открытия чужого профиля. | Callback to open another user's profile.
 * @param onOpenMessages Открыть «Сообщения» (из экрана уведомлений). | Open messages (from notifications).
 * @param openPost Пост, который нужно сразу открыть. | Post to open immediately.
 * @param onOpenPostHandled Колбэк после использования [openPost]. | Callback after consuming [openPost].
 * @param openProfileUsername Username, чей профиль нужно сразу открыть. | Username whose profile must be opened immediately.
 * @param onOpenProfileHandled Колбэк после использования [openProfileUsername]. | Callback after consuming [openProfileUsername].
 * @param onAtRoot Сообщает родителю, находится ли лента в корне. | Tells the parent whether the feed is at its root.
 * @param snackbarHost Внешний Snackbar хост, показываемый в нижнем слоте скаффолда ленты. | External snackbar host, shown in the feed scaffold's bottom bar slot.
 */
@Composable
fun FeedScreen(
    currentUsername: String?,
    currentUserId: String,
    composeSignal: Int = 0,
    onComposeHandled: () -> Unit = {},
    onOpenConversation: (ConversationDto) -> Unit = {},
    onOpenUser: (UserDto) -> Unit = {},
    onOpenMessages: () -> Unit = {},
    openPost: PostDto? = null,
    onOpenPostHandled: () -> Unit = {},
    openProfileUsername: String? = null,
    onOpenProfileHandled: () -> Unit = {},
    onAtRoot: (Boolean) -> Unit = {},
    snackbarHost: @Composable () -> Unit = {},
) {
    val route = remember { mutableStateOf<FeedRoute>(FeedRoute.List) }
    // Счётчик перезагрузки списка. | Counter that reloads the list.
    val refreshSignal = remember { mutableStateOf(0) }

    // Сигнал создания поста → открываем экран создания поста.
    // Compose signal → open the "Create post" screen.
    LaunchedEffect(composeSignal) {
        // The effect is keyed on the counter value, so only a change relaunches it. Zero is the
        // idle value, and sending the same value twice does not reopen the screen.
        if (composeSignal > 0) {
            route.value = FeedRoute.CreatePost
            onComposeHandled()
        }
    }

    // Открываем детальный экран переданного поста.
    // Open the detail screen of the given post.
    LaunchedEffect(openPost) {
        // Keyed on the post value, so an equal post passed again does not relaunch the effect.
        // After handling, the callback lets the caller move on from this value.
        if (openPost != null) {
            route.value = FeedRoute.PostDetail(openPost)
            onOpenPostHandled()
        }
    }

    // Открываем профиль по переданному username.
    // Open the profile of the given username.
    LaunchedEffect(openProfileUsername) {
        if (openProfileUsername != null) {
            route.value = FeedRoute.Profile(openProfileUsername)
            onOpenProfileHandled()
        }
    }

    // Сообщаем родителю, находимся ли мы в корне ленты.
    // Tell the parent whether we're at the feed root.
    LaunchedEffect(route.value) {
        // Keyed on the route value, so navigating between two equal routes does not report again,
        // since the result would be the same.
        onAtRoot(route.value is FeedRoute.List)
    }

    when (val r = route.value) {
        is FeedRoute.List -> FeedListScreen(
            currentUsername = currentUsername,
            currentUserId = currentUserId,
            refreshSignal = refreshSignal.value,
            onOpenPost = { p -> route.value = FeedRoute.PostDetail(p) },
            onOpenProfile = { username -> route.value = FeedRoute.Profile(username) },
            onOpenNotifications = { route.value = FeedRoute.Notifications },
            onOpenSearch = { route.value = FeedRoute.FindProfile },
            onAtRoot = onAtRoot,
            snackbarHost = snackbarHost,
        )

        is FeedRoute.PostDetail -> {
            // The back gesture always returns to the list, not to the previous route. A profile
            // opened from a post detail goes back to the list, not to that post. The handler is
            // registered only while this branch is composed.
            BackHandler { route.value = FeedRoute.List }
            PostDetailScreen(
                post = r.post,
                currentUserId = currentUserId,
                onBack = { route.value = FeedRoute.List },
                onOpenProfile = { username -> route.value = FeedRoute.Profile(username) },
            )
        }

        is FeedRoute.CreatePost -> {
            BackHandler { route.value = FeedRoute.List }
            CreatePostScreen(
                currentUsername = currentUsername,
                onBack = { route.value = FeedRoute.List },
                onCreated = {
                    refreshSignal.value += 1
                    route.value = FeedRoute.List
                },
            )
        }

        is FeedRoute.Profile -> {
            BackHandler { route.value = FeedRoute.List }
            PublicProfileScreen(
                username = r.username,
                onBack = { route.value = FeedRoute.List },
                onOpenPost = { p -> route.value = FeedRoute.PostDetail(p) },
                onOpenAuthor = { username -> route.value = FeedRoute.Profile(username) },
                onOpenConversation = onOpenConversation,
                onOpenUser = onOpenUser,
                isOwn = r.username == currentUsername,
            )
        }

        is FeedRoute.Notifications -> {
            // Back from notifications also bumps the refresh signal. That reloads the list and
            // re-fetches the unread badge count. The onBack button below must keep doing the same,
            // or the two exits would differ.
            BackHandler {
                route.value = FeedRoute.List
                refreshSignal.value += 1
            }
            NotificationsScreen(
                onBack = {
                    route.value = FeedRoute.List
                    refreshSignal.value += 1
                },
                onOpenPost = { p -> route.value = FeedRoute.PostDetail(p) },
                onOpenProfile = { username -> route.value = FeedRoute.Profile(username) },
                onOpenChat = onOpenConversation,
                onOpenMessageRequests = onOpenMessages,
            )
        }

        is FeedRoute.FindProfile -> {
            BackHandler { route.value = FeedRoute.List }
            FindProfileScreen(
                onBack = { route.value = FeedRoute.List },
                onOpenProfile = { username -> route.value = FeedRoute.Profile(username) },
            )
        }
    }
}

/**
 * Сам список ленты с pull-to-refresh и полноэкранными оверлеями.
 *
 * The feed list itself with pull-to-refresh and full-screen overlays.
 *
 * @param currentUsername Текущий username пользователя (null для гостя). | Current username (null for guests).
 * @param currentUserId Текущий user id. | Current user id.
 * @param refreshSignal Счётчик, по которому список перечитывается. | Counter used to reload the list.
 * @param onOpenPost Колбэк открытия деталей поста. | Callback to open post details.
 * @param onOpenProfile Колбэк открытия профиля автора. | Callback to open author profile.
 * @param onOpenNotifications Колбэк открытия экрана уведомлений. | Callback to open notifications screen.
 * @param onOpenSearch Колбэк открытия поиска профиля. | Callback to open find profile screen.
 * @param onAtRoot Сообщает родителю, открыт ли просмотрщик медиа. | Tells the parent whether the media viewer is closed.
 * @param snackbarHost Внешний Snackbar хост (из [FeedScreen]), в нижнем слоте скаффолда.
 *   External snackbar host (from [FeedScreen]), placed in the scaffold's bottom bar slot.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FeedListScreen(
    currentUsername: String?,
    currentUserId: String,
    refreshSignal: Int,
    onOpenPost: (PostDto) -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenSearch: () -> Unit,
    onAtRoot: (Boolean) -> Unit,
    snackbarHost: @Composable () -> Unit,
) {
    // The controller is remembered only inside the list screen. Switching to any other route drops
    // it along with its posts and scope, and a new one is built when the list comes back.
    val controller = remember { FeedController(ServiceLocator.feedApi) }
    val scope = rememberCoroutineScope()

    // Полноэкранные оверлеи поверх списка: репорт → редактирование → шаринг → медиа.
    // Full-screen overlays on top of the list: report → edit → share → media.
    val editingPost = remember { mutableStateOf<PostDto?>(null) }
    val sharingPost = remember { mutableStateOf<PostDto?>(null) }
    val reportingPost = remember { mutableStateOf<PostDto?>(null) }
    // The pair holds the media URLs and the index to start the viewer at.
    val viewingMedia = remember { mutableStateOf<Pair<List<String>, Int>?>(null) }

    // The report overlay returns before the effects below are composed. While it is shown, the
    // lifecycle, refresh and observation effects are not part of the composition, and they start
    // again when it closes.
    reportingPost.value?.let { p ->
        ReportContentScreen(
            targetType = ReportTargetType.POST,
            targetId = p.id,
            onBack = { reportingPost.value = null },
        )
        return
    }

    // Лента в корне, пока просмотрщик медиа закрыт.
    // The feed is at its root while the media viewer is closed.
    LaunchedEffect(viewingMedia.value) {
        // This writes the same onAtRoot callback as the route effect in the parent. While the
        // media viewer is open, it reports false even though the route is the list.
        onAtRoot(viewingMedia.value == null)
    }

    // Запускаем наблюдение контроллера, пока экран списка в композиции.
    // Start the controller's observation while the list screen is in composition.
    DisposableEffect(controller) {
        // The job runs in the remembered composition scope. It is cancelled when the list screen
        // leaves composition, not by onDispose.
        scope.launch {
            controller.load()
        }
        onDispose { }
    }

    // Перечитываем список, когда родитель увеличивает [refreshSignal].
    // Reload the list when the parent bumps [refreshSignal].
    LaunchedEffect(refreshSignal) {
        // Zero is the initial value and never triggers a load here. Because the effect restarts
        // whenever the list re-enters composition, any non-zero signal reloads on each return to
        // the list.
        if (refreshSignal > 0) controller.load()
    }

    // Действие контроллера при каждом переходе экрана в состояние RESUMED.
    // Controller action each time the screen reaches the RESUMED state.
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(controller) {
        // repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED and cancels it
        // when it drops below. The effect is keyed on the controller, so the loop is started once
        // per controller.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            controller.checkNewPosts()
        }
    }

    // The edit, share and media overlays return after the effects above. The observation and
    // lifecycle effects therefore stay active while they are shown. If several are set, the
    // earlier check wins.
    editingPost.value?.let { p ->
        EditPostScreen(
            post = p,
            onBack = { editingPost.value = null },
            onSaved = { updated ->
                controller.apply(updated)
                editingPost.value = null
            },
        )
        return
    }

    sharingPost.value?.let { p ->
        SharePostScreen(
            post = p,
            currentUserId = currentUserId,
            onBack = { sharingPost.value = null },
            onShared = { sharingPost.value = null },
        )
        return
    }

    viewingMedia.value?.let { (urls, start) ->
        PostMediaViewerScreen(
            urls = urls,
            startIndex = start,
            onDismiss = { viewingMedia.value = null },
        )
        return
    }

    // Collecting state only after the overlay returns means these values are read only while the
    // list itself is visible.
    val postsState = controller.posts.collectAsState()
    val posts by postsState
    val isLoading by controller.isLoading.collectAsState()
    val isLoadingMoreState = controller.isLoadingMore.collectAsState()
    val errorMessage by controller.errorMessage.collectAsState()
    val needsPublicProfile by controller.needsPublicProfile.collectAsState()
    val newPostsCount by controller.newPostsCount.collectAsState()
    val isRefreshingState = remember { mutableStateOf(false) }
    val isRefreshing by isRefreshingState
    val listState = rememberLazyListState()

    // Диалог «настройте публичный профиль»: обе кнопки только сбрасывают флаг.
    // "Set up a public profile" dialog: both buttons only clear the flag.
    if (needsPublicProfile) {
        NeedsPublicProfileDialog(
            onOpenSettings = { controller.dismissNeedsPublicProfile() },
            onDismiss = { controller.dismissNeedsPublicProfile() },
        )
    }

    // Счётчик непрочитанных уведомлений для колокольчика: обновляем по [refreshSignal]
    // и по WS-событиям уведомлений.
    // Unread badge for the bell — refreshed on each [refreshSignal] key and on WS notification events.
    var unreadCount by remember { mutableIntStateOf(0) }
    LaunchedEffect(refreshSignal) {
        // Unlike the list load, this runs for every signal value, including zero, so the badge is
        // fetched on first display. On failure the previous count is kept.
        unreadCount = try {
            apiCall { ServiceLocator.notificationsApi.unreadCount() }.count
        } catch (e: Exception) {
            unreadCount
        }
    }
    // The collection lives as long as the list screen is composed. Each notification event adds
    // one locally until the next fetch replaces the count with the server value.
    LaunchedEffect(Unit) {
        ServiceLocator.socketClient.events.collect { ev ->
            if (ev is SocketEvent.NotificationCreated) unreadCount += 1
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row {
                        Text(
                            text = "О",
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            text = "riko",
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                },
                actions = {
                    // Поиск профиля. | Find profile.
                    IconButton(onClick = onOpenSearch) {
                        Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.feed_search))
                    }
                    if (currentUsername != null) {
                        // Guests have no username, so the own-profile button is shown only when
                        // one is present.
                        IconButton(onClick = { onOpenProfile(currentUsername) }) {
                            Icon(Icons.Filled.AccountCircle, contentDescription = stringResource(R.string.common_profile))
                        }
                    }
                    // Колокольчик с бейджем, пока есть непрочитанные.
                    // Bell icon with a badge while there are unread notifications.
                    IconButton(onClick = onOpenNotifications) {
                        BadgedBox(
                            badge = {
                                if (unreadCount > 0) {
                                    Badge { Text(unreadCount.toString()) }
                                }
                            },
                        ) {
                            Icon(Icons.Filled.Notifications,
                                contentDescription = stringResource(R.string.notifications_title))
                        }
                    }
                },
            )
        },
        bottomBar = snackbarHost,
        // Safe-drawing insets without the navigation bars.
        contentWindowInsets = WindowInsets.safeDrawing.exclude(WindowInsets.navigationBars),
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Селектор области ленты: два FilterChip.
            // Feed scope picker: two FilterChips.
            val feedScope by controller.feedScope.collectAsState()
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                FilterChip(
                    selected = feedScope == FeedScope.FOLLOWING,
                    onClick = { scope.launch { controller.setScope(FeedScope.FOLLOWING) } },
                    label = { Text(stringResource(R.string.feed_scope_following)) },
                    modifier = Modifier.padding(end = 8.dp),
                )
                FilterChip(
                    selected = feedScope == FeedScope.RECOMMENDED,
                    onClick = { scope.launch { LoadRecommendedScopeAction(controller)() } },
                    label = { Text(stringResource(R.string.feed_scope_recommended)) },
                )
            }
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // The spinner replaces content only when there is nothing to show. A reload with
                // posts already present keeps the list on screen.
                if (isLoading && posts.isEmpty()) {
                    LoadingState(modifier = Modifier.align(Alignment.Center))
                } else if (posts.isEmpty()) {
                    // The empty state has no pull-to-refresh wrapper, so the pull gesture is
                    // available only once the list has at least one post.
                    EmptyState(
                        title = stringResource(R.string.feed_empty_title),
                        subtitle = stringResource(R.string.feed_empty_subtitle),
                        modifier = Modifier.align(Alignment.Center),
                    )
                } else {
                    // The state is remembered only while the list branch is shown. Going back to
                    // the empty or loading state discards it.
                    val pullToRefreshState = rememberPullToRefreshState()
                    PullToRefreshBox(
                        isRefreshing = isRefreshing,
                        onRefresh = {
                            // PullToRefreshBox does not change isRefreshing itself; the action
                            // holds it for the whole call.
                            scope.launch { PullRefreshAction(controller, isRefreshingState)() }
                        },
                        modifier = Modifier.fillMaxSize(),
                        state = pullToRefreshState,
                    ) {
                        FeedListPullToRefreshContent(
                            listState = listState,
                            posts = postsState,
                            scope = scope,
                            controller = controller,
                            onOpenPost = onOpenPost,
                            onOpenProfile = onOpenProfile,
                            isLoadingMore = isLoadingMoreState,
                            sharingPost = sharingPost,
                            editingPost = editingPost,
                            reportingPost = reportingPost,
                            mediaViewerState = viewingMedia,
                        )
                    }
                }
                // The error text is drawn over whichever state is showing, including the empty
                // state, because it sits in the same Box.
                errorMessage?.let {
                    Text(
                        it,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(16.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Чип «N новых постов»; по нажатию подгружаем новые посты и прокручиваем к началу списка.
                // The «N new posts» pill; a tap loads the new posts and scrolls to the top of the list.
                if (newPostsCount > 0) {
                    Surface(
                        onClick = {
                            scope.launch(block = FeedListLoadAndScrollTop(controller, listState))
                        },
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = 12.dp),
                        shape = RoundedCornerShape(50),
                        color = MaterialTheme.colorScheme.primary,
                        shadowElevation = 4.dp,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Filled.ArrowUpward,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onPrimary,
                                modifier = Modifier.size(16.dp),
                            )
                            Spacer(Modifier.width(6.dp))
                            // The count is passed as the format argument to both resources. Only
                            // the exact value 1 uses the singular form.
                            val text = if (newPostsCount == 1) {
                                stringResource(R.string.feed_new_posts_one, newPostsCount)
                            } else {
                                stringResource(R.string.feed_new_posts_many, newPostsCount)
                            }
                            Text(
                                text,
                                color = MaterialTheme.colorScheme.onPrimary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}
