/*
 * Tests ChatListScreen with real accounts. Each test registers a peer and then the user, creates
 * conversations through the API while signed in as that user, and watches the list render them.
 * The first test also connects the socket and sends a message, to see it arrive live. The others
 * check search filtering, and the row menu's mute, unmute and delete against both the UI and the
 * server's state. Teardown disconnects the socket before the settled sign-out.
 */
package com.ixronex.oriko.ui.chats

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.ixronex.oriko.TestAccount
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.CreateConversationRequestDto
import com.ixronex.oriko.network.dto.CreateGroupConversationRequestDto
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.realtime.MessageSendPayload
import com.ixronex.oriko.signOutSettled
import com.ixronex.oriko.ui.settings.RegisterActivityRule
import com.ixronex.oriko.ui.theme.OrikoTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Registers a fresh account and returns its user; the session stays signed in as it. */
fun registerUser(): UserDto = runBlocking {
    // Because the session stays signed in as the newest account, calling this twice leaves the
    // second user signed in.
    TestAccount.next().register()
    ServiceLocator.session.currentUser!!
}

@RunWith(RobolectricTestRunner::class)
class ChatListScreenTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so it is applied before ComponentActivity is
     * launched.
     */
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    @After
    fun tearDown() = runBlocking {
        ServiceLocator.socketClient.disconnect()
        signOutSettled()
    }

    /**
     * The navigation callbacks do nothing; only the list itself is under test.
     */
    private fun showList(me: UserDto) = rule.setContent {
        OrikoTheme { ChatListScreen(me.id, onOpenChat = {}, onNewConversation = {}) }
    }

    /**
     * Waits until the text's presence matches present; with false, it waits for the text to
     * vanish.
     */
    private fun waitForText(text: String, present: Boolean = true) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun listShowsConversationsAndANewMessageArrivesLive() {
        val peer = registerUser()
        // me registers last, so the API calls below act as me.
        val me = registerUser()
        val conversation = runBlocking { ServiceLocator.conversationsApi.createOrGet(CreateConversationRequestDto(peer.id)) }.conversation
        showList(me)
        waitForText(peer.displayName)
        // Connecting only after the list has rendered means "Hello live" was not part of what the
        // list first loaded.
        ServiceLocator.socketClient.connect()
        // The message goes out unencrypted, with the plain body as the text expected to appear in
        // the list.
        runBlocking { ServiceLocator.socketClient.send(MessageSendPayload(conversation.id, "c-1", body = "Hello live", encrypted = false)) }
        waitForText("Hello live")
    }

    @Test
    fun searchFiltersByTitle() {
        val peer = registerUser()
        val me = registerUser()
        runBlocking {
            ServiceLocator.conversationsApi.createOrGet(CreateConversationRequestDto(peer.id))
            // A group titled "Book club" sits next to the direct conversation, which is shown
            // under the peer's display name.
            ServiceLocator.conversationsApi.createGroup(CreateGroupConversationRequestDto("Book club", listOf(peer.id)))
        }
        showList(me)
        waitForText("Book club")
        rule.onNodeWithContentDescription("Search").performClick()
        // onNode requires exactly one matching node, so the search box must be the only text field
        // on screen.
        rule.onNode(hasSetTextAction()).performTextInput("book")
        // The lowercase query "book" must hide the peer's row and keep "Book club".
        waitForText(peer.displayName, present = false)
        rule.onNodeWithText("Book club").assertExists()
    }

    @Test
    fun rowMenuMutesUnmutesAndDeletes() {
        val peer = registerUser()
        val me = registerUser()
        runBlocking { ServiceLocator.conversationsApi.createOrGet(CreateConversationRequestDto(peer.id)) }
        showList(me)
        waitForText(peer.displayName)
        rule.onNodeWithText(peer.displayName).performTouchInput { longClick() }
        rule.onNodeWithText("Mute").performClick()
        rule.onNodeWithText("For 1 hour").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Muted").fetchSemanticsNodes().isNotEmpty() }
        // single also asserts that the user has exactly one conversation on the server.
        assertNotNull(runBlocking { ServiceLocator.conversationsApi.list() }.conversations.single().mutedUntil)

        rule.onNodeWithText(peer.displayName).performTouchInput { longClick() }
        rule.onNodeWithText("Unmute").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Muted").fetchSemanticsNodes().isEmpty() }
        // Unmuting must clear mutedUntil on the server.
        assertEquals(null, runBlocking { ServiceLocator.conversationsApi.list() }.conversations.single().mutedUntil)

        rule.onNodeWithText(peer.displayName).performTouchInput { longClick() }
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete for me").performClick()
        waitForText(peer.displayName, present = false)
        // "Delete for me" must remove the row from the list and the conversation from this user's
        // server list.
        assertEquals(0, runBlocking { ServiceLocator.conversationsApi.list() }.conversations.size)
    }
}
