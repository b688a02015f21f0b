package com.ixronex.oriko.ui.shell

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ixronex.oriko.R
import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.deeplink.DeepLink
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.network.dto.SharedPostSummaryDto
import com.ixronex.oriko.ui.common.ScreenTransition
import com.ixronex.oriko.ui.theme.OrikoNavBarBackgroundDark
import com.ixronex.oriko.ui.theme.OrikoNavBarBackgroundLight
import com.ixronex.oriko.ui.theme.OrikoNavBarSelectedDark
import com.ixronex.oriko.ui.theme.OrikoNavBarSelectedLight
import kotlinx.coroutines.ensureActive

@Composable
fun MainShell(
    session: Session,
    currentUserId: String,
    pendingDeepLink: DeepLink? = null,
    onDeepLinkHandled: () -> Unit = {},
    onSignOut: () -> Unit,
) {
    // Tab, chat route and pending items live here, above ScreenTransition, so they survive
    // switching tabs. Returning to Chats restores the last route.
    val tab = remember { mutableStateOf(RootTab.CHATS) }
    val chatsRoute = remember { mutableStateOf<ChatsRoute>(ChatsRoute.List) }
    // Bumped by the compose button in the bottom bar.
    val composeSignal = remember { mutableStateOf(0) }
    // Reported by the feed. On the Feed tab the bottom bar is shown only
    // while the feed is at its root screen.
    val feedAtRoot = remember { mutableStateOf(true) }
    // A post opened via a deep link, waiting for the feed to show it.
    val pendingOpenPost = remember { mutableStateOf<PostDto?>(null) }
    // Username from a profile deep link, waiting for the feed to open it.
    val pendingOpenProfileUsername = remember { mutableStateOf<String?>(null) }
    // Reported by Settings while a full-screen editor is open; the bottom
    // bar is hidden meanwhile.
    val isSettingsFullScreen = remember { mutableStateOf(false) }

    // Resolve an incoming share link into navigation + UI. A group invite
    // opens the Chats tab on the join screen. A profile link opens the Feed
    // tab on that profile. A chat link opens that conversation. A post link
    // fetches the post and opens the Feed tab on it.
    LaunchedEffect(pendingDeepLink) {
        // Keyed on the link, so this reruns only when a new link arrives. Every handled branch
        // calls onDeepLinkHandled, even when a lookup fails, so a failed link is dropped rather
        // than retried. ResetPassword and null leave the link pending.
        when (pendingDeepLink) {
            is DeepLink.JoinGroup -> {
                chatsRoute.value = ChatsRoute.JoinGroup(pendingDeepLink.code)
                tab.value = RootTab.CHATS
                onDeepLinkHandled()
            }
            is DeepLink.Profile -> {
                pendingOpenProfileUsername.value = pendingDeepLink.username
                tab.value = RootTab.FEED
                onDeepLinkHandled()
            }
            is DeepLink.Chat -> {
                // Resolve the conversation into a ConversationDto and open the
                // chat directly.
                val dto = runCatching {
                    // Any network or parsing error becomes null through runCatching. An id missing
                    // from the list is treated the same way, so the current tab and route stay as
                    // they are.
                    ServiceLocator.conversationsApi.list()
                        .conversations
                        .firstOrNull { it.id == pendingDeepLink.conversationId }
                }.getOrNull()
                // A newer link or leaving the shell cancels this run; the link pending now stays.
                ensureActive()
                if (dto != null) {
                    chatsRoute.value = ChatsRoute.Chat(dto)
                    tab.value = RootTab.CHATS
                }
                onDeepLinkHandled()
            }
            is DeepLink.Post -> {
                // A failed fetch leaves the tab unchanged. The post is handed to the feed through
                // pendingOpenPost, which the feed clears when it consumes it.
                val post = runCatching {
                    ServiceLocator.feedApi.post(pendingDeepLink.id).post
                }.getOrNull()
                ensureActive()
                if (post != null) {
                    pendingOpenPost.value = post
                    tab.value = RootTab.FEED
                }
                onDeepLinkHandled()
            }
            // Reset-password links are not handled here.
            is DeepLink.ResetPassword, null -> Unit
        }
    }

    // On Chats the bar shows only on the conversation list. Any pushed route, such as a chat or
    // the join screen, hides it.
    val showRootBottomBar = when (tab.value) {
        RootTab.FEED -> feedAtRoot.value
        RootTab.SETTINGS -> !isSettingsFullScreen.value
        RootTab.CHATS -> chatsRoute.value is ChatsRoute.List
    }

    Scaffold(
        bottomBar = {
            if (showRootBottomBar) {
                // The compose handler only increments composeSignal. The feed reacts to the value
                // changing, not to the number itself.
                StandardBottomBar(
                    tab = tab.value,
                    onSelectTab = { tab.value = it },
                    onCompose = { composeSignal.value += 1 },
                )
            }
        },
        // The content gets no window insets of its own.
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            val tabContent = MainShellTabContent(
                currentUserId,
                feedAtRoot,
                tab,
                session,
                composeSignal,
                chatsRoute,
                pendingOpenPost,
                pendingOpenProfileUsername,
                isSettingsFullScreen,
                onSignOut,
            )
            ScreenTransition(target = tab.value, label = "rootTab") { current -> tabContent(current) }
        }
    }
}

/**
 * A plain-pointer horizontal swipe detector. When a drag ends past 72dp,
 * [onSwipeRight] or [onSwipeLeft] is called, depending on its direction.
 */
@Composable
fun Modifier.rememberHorizontalTabSwipe(
    onSwipeRight: (() -> Unit)? = null,
    onSwipeLeft: (() -> Unit)? = null,
): Modifier {
    // With a density of 2.75, this is 72 × 2.75 = 198px. A total drag of +250px calls
    // onSwipeRight. A drag of exactly ±198px calls neither, because the comparisons are strict.
    val thresholdPx = with(LocalDensity.current) { 72.dp.toPx() }
    // The running sum lives outside the detector, so it survives the detector being rebuilt. It is
    // reset on drag start and on drag end, so a cancelled drag cannot leak into the next one.
    val totalDrag = remember { mutableFloatStateOf(0f) }
    val detector = remember(thresholdPx, onSwipeRight, onSwipeLeft) {
        PointerInputEventHandler {
            detectHorizontalDragGestures(
                onDragStart = { totalDrag.floatValue = 0f },
                onDragEnd = {
                    when {
                        totalDrag.floatValue > thresholdPx -> onSwipeRight?.invoke()
                        totalDrag.floatValue < -thresholdPx -> onSwipeLeft?.invoke()
                    }
                    totalDrag.floatValue = 0f
                },
                onHorizontalDrag = { _, amount ->
                    totalDrag.floatValue += amount
                },
            )
        }
    }
    // Keying on the callbacks and on the detector restarts gesture detection whenever they change,
    // so a stale callback is never invoked.
    return this.pointerInput(onSwipeRight, onSwipeLeft, detector)
}

@Composable
private fun StandardBottomBar(
    tab: RootTab,
    onSelectTab: (RootTab) -> Unit,
    onCompose: () -> Unit,
) {
    // Darkness is read from the theme's background luminance, not from the system setting, so the
    // bar follows whatever scheme MaterialTheme supplies.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Nav bar colors follow the light or dark theme.
    val navBg = if (isDark) OrikoNavBarBackgroundDark else OrikoNavBarBackgroundLight
    // Indicator behind the selected tab.
    val indicator = if (isDark) OrikoNavBarSelectedDark else OrikoNavBarSelectedLight
    val itemColors = NavigationBarItemDefaults.colors(
        selectedIconColor = MaterialTheme.colorScheme.primary,
        selectedTextColor = MaterialTheme.colorScheme.primary,
        indicatorColor = indicator,
        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    NavigationBar(
        // Rounded top corners.
        modifier = Modifier.clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
        containerColor = navBg,
    ) {
        NavigationBarItem(
            selected = tab == RootTab.FEED,
            onClick = { onSelectTab(RootTab.FEED) },
            icon = { Icon(Icons.Filled.Home, contentDescription = null) },
            label = { Text(stringResource(R.string.shell_tab_feed)) },
            colors = itemColors,
        )
        NavigationBarItem(
            selected = tab == RootTab.CHATS,
            onClick = { onSelectTab(RootTab.CHATS) },
            icon = { Icon(Icons.Filled.Email, contentDescription = null) },
            label = { Text(stringResource(R.string.shell_tab_chats)) },
            colors = itemColors,
        )
        NavigationBarItem(
            selected = tab == RootTab.SETTINGS,
            onClick = { onSelectTab(RootTab.SETTINGS) },
            icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
            label = { Text(stringResource(R.string.shell_tab_settings)) },
            colors = itemColors,
        )
        // The compose action is only shown on the Feed tab.
        if (tab == RootTab.FEED) {
            // Compose is an action, not a destination. It is never marked selected and does not
            // change the tab.
            NavigationBarItem(
                selected = false,
                onClick = onCompose,
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                label = { Text(stringResource(R.string.shell_compose)) },
                colors = itemColors,
            )
        }
    }
}

/**
 * The summary carries only id, profile, body and media. The counters start at 0, the flags at
 * false, and the final field is filled with an empty string.
 */
internal fun SharedPostSummaryDto.toStubPostDto(): PostDto = PostDto(
    id,
    profile,
    body,
    media,
    0,
    0,
    0,
    false,
    false,
    false,
    "",
)
