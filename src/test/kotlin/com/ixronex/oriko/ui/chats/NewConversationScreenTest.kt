/*
 * Robolectric Compose tests for the new-conversation screen. Each test registers real accounts
 * against the backend and drives the screen by its visible text. A created conversation comes back
 * through a callback that stores it in ready; the tests poll for it and compare participant sets.
 * TestContactsProvider supplies the contacts path with a fixed list of phone numbers. The request
 * test swaps in the message-request screen once the recipient callback fires, and every test signs
 * out afterwards.
 */
package com.ixronex.oriko.ui.chats

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.MessagePrivacy
import com.ixronex.oriko.network.dto.UpdateProfileRequestDto
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.signOutSettled
import com.ixronex.oriko.ui.requests.SendMessageRequestScreen
import com.ixronex.oriko.ui.settings.RegisterActivityRule
import com.ixronex.oriko.ui.theme.OrikoTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone book: one contact per number in [phones]. */
class TestContactsProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the URI, projection, selection and sort. Every query returns a single NUMBER column
     * with one row per entry of phones, in list order, or an empty cursor when the list is empty.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply { phones.forEach { addRow(arrayOf(it)) } }
    override fun getType(uri: Uri): String? = null
    /**
     * Writes and type lookups are not supported: they return null or report zero rows affected.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /**
     * Kept in the companion because Robolectric, not the test, instantiates the provider. A test
     * must assign it before registering the provider, and nothing here resets it between tests.
     */
    companion object { var phones = listOf<String>() }
}

@RunWith(RobolectricTestRunner::class)
class NewConversationScreenTest {
    /**
     * The lower order makes this the outer rule, so its setup runs before the compose rule starts
     * the activity.
     */
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Filled only by the screen's created-conversation callback; the waits rely on it staying null
     * until then.
     */
    private var ready: ConversationDto? = null

    @After
    fun tearDown() = runBlocking { signOutSettled() }

    /**
     * The compose rule allows setContent only once per test, so each test calls show or setContent
     * at most once.
     */
    private fun show(me: UserDto, lockedToGroup: Boolean = false, onMessageRequestRequired: (UserDto) -> Unit = {}) =
        rule.setContent {
            OrikoTheme { NewConversationScreen(me.id, {}, { ready = it }, onMessageRequestRequired, lockedToGroup) }
        }

    /**
     * Picks the last editable node, because in group mode a group-name field comes first. It
     * clears the field before typing, so each call replaces the query instead of appending to it.
     */
    private fun search(text: String) = rule.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }
        .apply { performTextClearance() }.performTextInput(text)

    /**
     * Exact text match, not substring, checked repeatedly for up to 15 seconds.
     */
    private fun waitForText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun emptySearchShowsEmptyStateThenStartsADirectChat() {
        val peer = registerUser()
        val me = registerUser()
        show(me)
        // A query that matches no one shows the empty state before the real search replaces it.
        search("nobody-like-this")
        waitForText("No one found")
        search(peer.username!!)
        waitForText(peer.displayName)
        rule.onNodeWithText(peer.displayName).performClick()
        // The click creates or opens the conversation asynchronously, so the test waits for the
        // callback before asserting.
        rule.waitUntil(15_000) { ready != null }
        // Compared as sets so the order of participants from the server does not matter.
        assertEquals(setOf(me.id, peer.id), ready!!.participants.map { it.userId }.toSet())
    }

    @Test
    fun startsADirectChatFromAPhoneContact() {
        val peer = registerUser()
        val me = registerUser()
        // Set before the provider is registered and the screen is shown, since the provider reads
        // it on every query.
        TestContactsProvider.phones = listOf(peer.phone!!)
        // Registering under the contacts authority routes the screen's ContactsContract queries to
        // this provider.
        Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.READ_CONTACTS)
        show(me)
        // No search is typed: the peer is expected under the contacts section because their phone
        // is the one the provider returns.
        waitForText("Contacts")
        rule.onNodeWithText(peer.displayName).performClick()
        rule.waitUntil(15_000) { ready != null }
        assertEquals(false, ready!!.isGroup)
        assertEquals(setOf(me.id, peer.id), ready!!.participants.map { it.userId }.toSet())
    }

    @Test
    fun createsAGroup() {
        val peer = registerUser()
        val me = registerUser()
        show(me, lockedToGroup = true)
        // The first text field is the group name here, which is why search targets the last field
        // instead.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Hiking")
        search(peer.username!!)
        waitForText(peer.displayName)
        rule.onNodeWithText(peer.displayName).performClick()
        // The assertions expect the creator as a participant alongside the one selected peer,
        // under the name typed first.
        rule.onNodeWithText("Create").performClick()
        rule.waitUntil(15_000) { ready != null }
        assertEquals("Hiking", ready!!.name)
        assertEquals(setOf(me.id, peer.id), ready!!.participants.map { it.userId }.toSet())
    }

    @Test
    fun sendsAMessageRequestToARequestsOnlyUser() {
        val peer = registerUser()
        // updateProfile takes no user id, so it applies to whoever is signed in now, which is
        // peer, since me is registered only afterwards.
        runBlocking { ServiceLocator.usersApi.updateProfile(UpdateProfileRequestDto(messagePrivacy = MessagePrivacy.REQUESTS)) }
        val me = registerUser()
        // Compose state, so the screen's request callback setting it recomposes into
        // SendMessageRequestScreen. sent is a plain var, read only by the waitUntil poll.
        var recipient by mutableStateOf<UserDto?>(null)
        var sent = false
        rule.setContent {
            OrikoTheme {
                val to = recipient
                // Unlike show, the fourth argument records the user the screen hands over when a
                // request is needed; lockedToGroup keeps its default.
                if (to == null) NewConversationScreen(me.id, {}, { ready = it }, { recipient = it })
                else SendMessageRequestScreen(to, onBack = {}, onSent = { sent = true })
            }
        }
        search(peer.username!!)
        waitForText(peer.displayName)
        rule.onNodeWithText(peer.displayName).performClick()
        waitForText("Message request")
        // onNode without an index requires exactly one match, so this also checks that the request
        // screen has a single text field.
        rule.onNode(hasSetTextAction()).performTextInput("Hi, we met at the meetup")
        rule.onNodeWithText("Send").performClick()
        rule.waitUntil(15_000) { sent }
        // single() also fails unless exactly one request was sent.
        val request = runBlocking { ServiceLocator.requestsApi.sent() }.requests.single()
        assertEquals(peer.id, request.recipient.userId)
        assertEquals("Hi, we met at the meetup", request.introText)
    }
}
