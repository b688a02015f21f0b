/*
 * Runs end-to-end Robolectric tests that start MainActivity through ActivityScenario against the
 * stub server and drive its Compose UI by text taken from string resources. Each test first
 * creates its accounts and server data through account() and the ServiceLocator API clients, so
 * the app sees that state when it starts. open() and launch() record every scenario. tearDown
 * closes them, disconnects the socket, consumes any pending deep link and signs out, so the next
 * test starts signed out with no leftover activity. The waitFor helpers poll the semantics tree
 * for up to 15 seconds.
 */
package com.ixronex.oriko

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.deeplink.DeepLinkRouter
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.CreateConversationRequestDto
import com.ixronex.oriko.network.dto.CreateGroupConversationRequestDto
import com.ixronex.oriko.network.dto.CreatePostRequestDto
import com.ixronex.oriko.network.dto.CreatePublicProfileRequestDto
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.push.EXTRA_CHAT_CONVERSATION_ID
import com.ixronex.oriko.push.OrikoMessagingService
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule sets no content itself; it reaches the Compose hierarchy of whatever activity
     * the test launched.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so every use reads ServiceLocator.session at that moment instead of keeping the
     * one seen at construction.
     */
    private val session get() = ServiceLocator.session
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun tearDown() {
        scenarios.forEach { it.close() }
        ServiceLocator.socketClient.disconnect()
        DeepLinkRouter.consume()
        // Sign-out runs only when the test left the session signed in; tests that already signed
        // out skip it.
        runBlocking { if (session.state.value is Session.State.SignedIn) signOutSettled() }
    }

    @Test
    fun startsSignedOutThenSignsInAndShowsTheThreeTabs() {
        // The account is registered and then signed out, so the app opens on the login form.
        val account = account(signedIn = false)
        launch()
        waitFor(R.string.auth_login_button)
        field(R.string.auth_identifier_label).performTextInput(account.email)
        field(R.string.auth_password_label).performTextInput(account.password)
        button(R.string.auth_login_button).performClick()
        waitFor(R.string.shell_tab_feed)
        // Waiting for the feed tab shows sign-in reached the tabbed shell, and the other two tab
        // labels must be present at the same time.
        listOf(R.string.shell_tab_chats, R.string.shell_tab_settings).forEach { assertTrue(exists(text(it))) }
    }

    @Test
    fun switchesTabsOpensAChatFromTheListAndComesBack() {
        val peer = account(signedIn = false).user
        account(signedIn = true)
        // The conversation is created by the signed-in account with the peer, so its row in the
        // chat list shows the peer's display name.
        runBlocking { ServiceLocator.conversationsApi.createOrGet(CreateConversationRequestDto(peer.id)) }
        val scenario = launch()
        waitFor(peer.displayName)
        // Swiping the root left moves from the page showing the chat to the one with the sign-out
        // button, and swiping right goes back.
        compose.onRoot().performTouchInput { swipeLeft() }
        waitFor(R.string.settings_sign_out)
        compose.onRoot().performTouchInput { swipeRight() }
        waitFor(peer.displayName)
        tab(R.string.shell_tab_settings)
        waitFor(R.string.settings_sign_out)
        // A settings sub-screen replaces the hub and hides the tab bar until it is left.
        button(R.string.settings_language).performClick()
        waitFor(R.string.language_title)
        compose.waitUntil(15_000) { !exists(text(R.string.shell_tab_chats)) }
        compose.onNode(hasContentDescription(text(R.string.common_back))).performClick()
        waitFor(R.string.shell_tab_chats)
        tab(R.string.shell_tab_chats)
        // Matching on both text and click action picks the clickable chat row with that name, not
        // another node showing the same text.
        compose.onNode(hasText(peer.displayName) and hasClickAction()).performClick()
        waitFor(R.string.chat_message_placeholder)
        // While the chat is open even the feed tab label is absent, so the chat covers the whole
        // shell. System back then restores it.
        assertTrue(!exists(text(R.string.shell_tab_feed)))
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(R.string.shell_tab_feed)
        assertTrue(!exists(text(R.string.chat_message_placeholder)))
    }

    @Test
    fun socketUnauthorizedSignsOutWithItsMessage() {
        account(signedIn = true)
        // The server ends this session; the app still holds its tokens, so its socket is refused.
        runBlocking { ServiceLocator.authApi.logout() }
        launch()
        waitFor(R.string.auth_login_button)
        // Both the visible login form and the session's SignedOut state are awaited before the
        // toast carrying the expiry message is read.
        compose.waitUntil(15_000) { session.state.value == Session.State.SignedOut }
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Your session expired — please sign in again.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deviceTokenIsRegisteredAfterSignInAndClearedOnSignOut() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val me = account(signedIn = true).user
        launch()
        waitFor(R.string.shell_tab_feed)
        // Polls the stub server until this device's token is registered to the new user. After
        // sign-out, it polls until the lookup finds no owner.
        compose.waitUntil(15_000) { tokenOwner() == me.id }
        tab(R.string.shell_tab_settings)
        button(R.string.settings_sign_out).performClick()
        waitFor(R.string.auth_login_button)
        compose.waitUntil(15_000) { tokenOwner() == null }
    }

    @Test
    fun eachDeepLinkKindOpensItsScreen() {
        val author = account(signedIn = true)
        // A profile, a post on it and an invite code for a new group are all created as the author
        // before any link is opened.
        val (profile, post, code) = runBlocking {
            val profile = ServiceLocator.profilesApi.create(CreatePublicProfileRequestDto("Trail notes")).profile
            val post = ServiceLocator.feedApi.createPost(CreatePostRequestDto(profileId = profile.id, body = "Linked post")).post
            val group = ServiceLocator.conversationsApi.createGroup(CreateGroupConversationRequestDto("Hikers", emptyList())).conversation
            Triple(profile, post, ServiceLocator.conversationsApi.inviteCode(group.id).code)
        }
        // The author is signed out and a password reset is requested. The token used in the reset
        // link comes from printedResetToken for that email.
        runBlocking { signOutSettled(); session.requestPasswordReset(author.email) }
        val token = printedResetToken(author.email)
        open("oriko://reset/$token")
        waitFor(R.string.auth_reset_code_label)
        // The reset screen must show the token itself, so the link's path has to be carried into
        // the form.
        assertTrue(exists(token))

        // A second account signs in and opens a chat with the author, so the later links are seen
        // by a viewer who is not the author.
        account(signedIn = true)
        val chat = runBlocking { ServiceLocator.conversationsApi.createOrGet(CreateConversationRequestDto(author.user.id)) }.conversation
        open("oriko://join/$code")
        waitFor("Hikers")
        assertTrue(exists(text(R.string.join_group_join_button)))
        open("https://web.app.example/profile/${profile.username}")
        waitFor(R.string.public_profile_follow_button)
        open("oriko://p/${post.id}")
        waitFor(R.string.post_comment_placeholder)
        waitFor("Linked post")
        // A launch intent that carries only the conversation-id extra, with no link data, must
        // also open that chat.
        open(Intent(app, MainActivity::class.java).putExtra(EXTRA_CHAT_CONVERSATION_ID, chat.id))
        waitFor(R.string.chat_message_placeholder)
        assertTrue(exists(author.user.displayName))
    }

    @Test
    fun chatMessagePushShowsTheDecryptedTextAndTappingItOpensTheChat() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val peer = account(signedIn = false).user
        val me = account(signedIn = true).user
        val chat = runBlocking { ServiceLocator.conversationsApi.createOrGet(CreateConversationRequestDto(peer.id)) }.conversation
        // The text is sealed on this device for the conversation with the peer as recipient. The
        // sealed body and nonce go into the push data, so the service must decrypt them to show
        // the text. nonce!! fails the test if no nonce was produced.
        val sealed = runBlocking { ServiceLocator.messageCrypto.encrypt("See you at noon", chat.id, me.id, listOf(peer.id), chat.encryptionEnabled) }
        // Robolectric creates the service, and the test hands it the message directly with no real
        // push delivery.
        Robolectric.setupService(OrikoMessagingService::class.java).onMessageReceived(
            RemoteMessage(
                mapOf(
                    "type" to "encrypted_chat_message", "conversationId" to chat.id, "senderDisplayName" to peer.displayName,
                    "encrypted" to "true", "cipherBody" to sealed.body, "nonce" to sealed.nonce!!,
                ),
            ),
        )
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        runBlocking { eventually { notifications.allNotifications.isNotEmpty() } }
        val notification = notifications.allNotifications.single()
        assertEquals(peer.displayName, notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
        assertEquals("See you at noon", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        // The shadow exposes the Intent inside the notification's PendingIntent, and launching it
        // must open the chat with the peer.
        launch(shadowOf(notification.contentIntent).savedIntent)
        waitFor(R.string.chat_message_placeholder)
        assertTrue(exists(peer.displayName))
    }

    private class Account(val email: String, val password: String, val user: UserDto)

    /** Registers a fresh account; the session stays signed in as it when [signedIn]. */
    private fun account(signedIn: Boolean): Account = runBlocking {
        val account = TestAccount.next()
        account.register()
        session.clearPendingPrompt()
        /**
         * currentUser!! fails the test if register() left nobody signed in.
         */
        val user = session.currentUser!!
        if (!signedIn) signOutSettled()
        Account(account.email, account.password, user)
    }

    /** Starts the app afresh on [link], as a tapped link would. */
    private fun open(link: String) = open(Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java))

    private fun open(intent: Intent) {
        // Every earlier scenario is closed first, so each link starts a new activity instead of
        // reaching one that is already running.
        scenarios.forEach { it.close() }
        scenarios.clear()
        launch(intent)
    }

    /**
     * Each launched scenario is recorded so that tearDown or the next open() can close it.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    /** Whom the stub server has this device's push token registered to, or null. */
    private fun tokenOwner(): String? {
        var token = ""
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        // The lookup goes to the server named by the oriko.server property. A 200 body such as
        // {"userId":"u1"} yields u1, and any other status yields null. The connection is closed
        // afterwards.
        val connection = URL(System.getProperty("oriko.server") + "/api/v1/devices/push-token/$token").openConnection() as HttpURLConnection
        return connection.run {
            if (responseCode != 200) null
            else Regex("\"userId\":\"([^\"]+)\"").find(inputStream.bufferedReader().readText())?.groupValues?.get(1)
        }.also { connection.disconnect() }
    }

    private fun text(id: Int) = app.getString(id)

    /**
     * Counts matching nodes instead of asserting, so zero matches gives false rather than an
     * error, which waitUntil needs for polling.
     */
    private fun exists(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(id: Int) = waitFor(text(id))

    private fun waitFor(text: String) = compose.waitUntil(15_000) { exists(text) }

    private fun tab(id: Int) = compose.onNode(hasText(text(id)) and hasClickAction()).performClick()

    /**
     * field and button scroll the single matching node into view and return it for text input or a
     * click. onNode fails if no node or more than one node matches.
     */
    private fun field(id: Int) = compose.onNode(hasText(text(id)) and hasSetTextAction()).performScrollTo()

    private fun button(id: Int) = compose.onNode(hasText(text(id)) and hasClickAction()).performScrollTo()
}
