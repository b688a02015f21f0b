/*
 * Renders the body of the selected root tab and connects each screen's callbacks to mutable state
 * owned by the caller. Navigation works by writing to that state. `tab` switches the root tab.
 * `chatsRoute` picks the screen inside the chats tab. `pendingOpenPost` and
 * `pendingOpenProfileUsername` carry a one-shot request into the feed, which clears them through
 * its handled callbacks. Flags that child screens report (`feedAtRoot`, `isSettingsFullScreen`)
 * decide whether a horizontal swipe may change tab. Because `invoke` reads these states while
 * composing, any write recomposes the affected branch.
 */
package com.ixronex.oriko.ui.shell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.ui.chats.ChatListScreen
import com.ixronex.oriko.ui.chats.ChatScreen
import com.ixronex.oriko.ui.chats.ForwardScreen
import com.ixronex.oriko.ui.chats.GroupSettingsScreen
import com.ixronex.oriko.ui.chats.JoinGroupScreen
import com.ixronex.oriko.ui.chats.NewConversationScreen
import com.ixronex.oriko.ui.feed.FeedScreen
import com.ixronex.oriko.ui.requests.MessageRequestsScreen
import com.ixronex.oriko.ui.requests.SendMessageRequestScreen
import com.ixronex.oriko.ui.settings.SettingsScreen

/**
 * Every MutableState here comes from the caller and is only read and written, never created.
 * Navigation therefore lasts only as long as the caller keeps passing the same instances.
 */
internal class MainShellTabContent(
    private val currentUserId: String,
    private val feedAtRoot: MutableState<Boolean>,
    private val tab: MutableState<RootTab>,
    private val session: Session,
    private val composeSignal: MutableState<Int>,
    private val chatsRoute: MutableState<ChatsRoute>,
    private val pendingOpenPost: MutableState<PostDto?>,
    private val pendingOpenProfileUsername: MutableState<String?>,
    private val isSettingsFullScreen: MutableState<Boolean>,
    private val onSignOut: () -> Unit,
) {

    /**
     * Declared as an operator, so the caller can use an instance like a composable call, for
     * example `content(RootTab.FEED)`.
     */
    @Composable
    operator fun invoke(currentTab: RootTab) {
        when (currentTab) {
            RootTab.FEED -> {
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .rememberHorizontalTabSwipe(
                                onSwipeLeft = { if (feedAtRoot.value) tab.value = RootTab.CHATS },
                            ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // `composeSignal` is passed by value. The feed writes 0 back through
                    // `onComposeHandled`, so a nonzero signal is acted on once rather than on
                    // every recomposition.
                    FeedScreen(
                        currentUsername = session.currentUser?.username,
                        currentUserId = currentUserId,
                        composeSignal = composeSignal.value,
                        onComposeHandled = { composeSignal.value = 0 },
                        onOpenConversation = { chatsRoute.value = ChatsRoute.Chat(it); tab.value = RootTab.CHATS },
                        onOpenUser = { chatsRoute.value = ChatsRoute.SendMessageRequest(it); tab.value = RootTab.CHATS },
                        onOpenMessages = { chatsRoute.value = ChatsRoute.MessageRequests; tab.value = RootTab.CHATS },
                        openPost = pendingOpenPost.value,
                        onOpenPostHandled = { pendingOpenPost.value = null },
                        openProfileUsername = pendingOpenProfileUsername.value,
                        onOpenProfileHandled = { pendingOpenProfileUsername.value = null },
                        onAtRoot = { feedAtRoot.value = it },
                    )
                }
            }

            RootTab.CHATS -> {
                // Binding the route to a local val lets each branch smart-cast it. It also lets
                // the lambdas below capture the route as it was when composed.
                when (val route = chatsRoute.value) {
                    is ChatsRoute.List -> Box(modifier = Modifier.fillMaxSize().rememberHorizontalTabSwipe(onSwipeRight = { tab.value = RootTab.FEED }, onSwipeLeft = { tab.value = RootTab.SETTINGS }), contentAlignment = Alignment.TopStart) {
                        ChatListScreen(
                            currentUserId = currentUserId,
                            onOpenChat = { chatsRoute.value = ChatsRoute.Chat(it) },
                            onNewConversation = { chatsRoute.value = ChatsRoute.NewConversation(it) },
                            onOpenMessageRequests = { chatsRoute.value = ChatsRoute.MessageRequests },
                        )
                    }

                    is ChatsRoute.NewConversation -> {
                        // Each BackHandler repeats its screen's `onBack`, so the system back
                        // gesture and the in-screen back button land on the same route.
                        BackHandler { chatsRoute.value = ChatsRoute.List }
                        NewConversationScreen(
                            currentUserId = currentUserId,
                            onBack = { chatsRoute.value = ChatsRoute.List },
                            onConversationReady = { chatsRoute.value = ChatsRoute.Chat(it) },
                            onMessageRequestRequired = { chatsRoute.value = ChatsRoute.SendMessageRequest(it) },
                            lockedToGroup = route.startInGroupMode,
                        )
                    }

                    is ChatsRoute.JoinGroup -> {
                        // Back from joining a group rebuilds `NewConversation` with its default
                        // argument. It does not restore the group mode it may have been opened
                        // with.
                        BackHandler { chatsRoute.value = ChatsRoute.NewConversation() }
                        JoinGroupScreen(
                            onBack = { chatsRoute.value = ChatsRoute.NewConversation() },
                            onJoined = { chatsRoute.value = ChatsRoute.Chat(it) },
                            initialCode = route.initialCode,
                        )
                    }

                    is ChatsRoute.MessageRequests -> {
                        BackHandler { chatsRoute.value = ChatsRoute.List }
                        MessageRequestsScreen(
                            currentUserId = currentUserId,
                            onBack = { chatsRoute.value = ChatsRoute.List },
                            onAccepted = { chatsRoute.value = ChatsRoute.Chat(it) },
                        )
                    }

                    is ChatsRoute.SendMessageRequest -> {
                        // Back always goes to a fresh `NewConversation`, even when this route was
                        // reached from the feed or from a chat. A sent request returns to the
                        // list.
                        BackHandler { chatsRoute.value = ChatsRoute.NewConversation() }
                        SendMessageRequestScreen(
                            recipient = route.recipient,
                            onBack = { chatsRoute.value = ChatsRoute.NewConversation() },
                            onSent = { chatsRoute.value = ChatsRoute.List },
                        )
                    }

                    is ChatsRoute.Chat -> {
                        BackHandler { chatsRoute.value = ChatsRoute.List }
                        ChatScreen(
                            conversation = route.conversation,
                            currentUserId = currentUserId,
                            onBack = { chatsRoute.value = ChatsRoute.List },
                            onOpenGroupSettings = { chatsRoute.value = ChatsRoute.GroupSettings(it) },
                            onForwardRequest = { messages -> chatsRoute.value = ChatsRoute.Forward(messages, route.conversation) },
                            onOpenSharedPost = { shared ->
                                pendingOpenPost.value = shared.toStubPostDto()
                                tab.value = RootTab.FEED
                            },
                            onOpenRepost = { post ->
                                pendingOpenPost.value = post
                                tab.value = RootTab.FEED
                            },
                            onOpenConversation = { chatsRoute.value = ChatsRoute.Chat(it) },
                            onStartConversation = { chatsRoute.value = ChatsRoute.SendMessageRequest(it) },
                        )
                    }

                    is ChatsRoute.Forward -> {
                        // Back, system back and `onDone` all reopen the conversation the messages
                        // were forwarded from.
                        BackHandler { chatsRoute.value = ChatsRoute.Chat(route.sourceConversation) }
                        ForwardScreen(
                            messages = route.messages,
                            currentUserId = currentUserId,
                            onBack = { chatsRoute.value = ChatsRoute.Chat(route.sourceConversation) },
                            onDone = { chatsRoute.value = ChatsRoute.Chat(route.sourceConversation) },
                        )
                    }

                    is ChatsRoute.GroupSettings -> {
                        // Keeps edits made in group settings so going back reopens the updated conversation.
                        val freshConversation = remember(route.conversation.id) { mutableStateOf(route.conversation) }
                        // Because `remember` is keyed on the conversation id, a `GroupSettings`
                        // route for a different conversation starts from that conversation rather
                        // than reusing stale edits.
                        BackHandler { chatsRoute.value = ChatsRoute.Chat(freshConversation.value) }
                        GroupSettingsScreen(
                            conversation = route.conversation,
                            currentUserId = currentUserId,
                            onBack = { chatsRoute.value = ChatsRoute.Chat(freshConversation.value) },
                            onConversationUpdated = { freshConversation.value = it },
                            onLeftOrDeleted = { chatsRoute.value = ChatsRoute.List },
                        )
                    }
                }
            }

            RootTab.SETTINGS -> Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .rememberHorizontalTabSwipe(
                            onSwipeRight = { if (!isSettingsFullScreen.value) tab.value = RootTab.CHATS },
                        ),
                contentAlignment = Alignment.TopStart,
            ) {
                // Settings reports its full-screen state through `onFullScreenChange`. That is the
                // only writer of `isSettingsFullScreen` in this class.
                SettingsScreen(
                    session = session,
                    onSignOut = onSignOut,
                    onFullScreenChange = { isSettingsFullScreen.value = it },
                )
            }
        }
    }
}
