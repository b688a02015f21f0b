/*
 * Exercises group settings against a live server as the group's owner. ownGroup registers the
 * requested members, signing each out, then registers the owner, who creates a group named Team
 * with them and composes GroupSettingsScreen, optionally inside a wrapper. The conversation state
 * follows whatever onConversationUpdated reports, and left turns true once the owner leaves or
 * deletes the group. serverGroup and inviteCode read the group id from that state, so ownGroup
 * must run first. The settings form scrolls, so the helpers scroll a row into place before using
 * it.
 */
package com.ixronex.oriko.ui.chats

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.ixronex.oriko.TestAccount
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.CreateGroupConversationRequestDto
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.signOutSettled
import com.ixronex.oriko.ui.settings.RegisterActivityRule
import com.ixronex.oriko.ui.theme.OrikoTheme
import androidx.core.app.ActivityOptionsCompat
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupSettingsScreenTest {
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so each use reads the session currently signed in, even after a test signs in as
     * someone else.
     */
    private val session get() = ServiceLocator.session
    private var left = false
    /**
     * Observable state, so the callback can update it from composition; serverGroup and inviteCode
     * throw on its !! until ownGroup sets it.
     */
    private val conversation = mutableStateOf<ConversationDto?>(null)

    @After fun signOut() = runBlocking { signOutSettled() }

    /** Registers [members] accounts, then the owner, who creates the group and opens its settings
     *  inside [wrap]; returns the members. */
    private fun ownGroup(members: Int, wrap: @Composable (@Composable () -> Unit) -> Unit = { it() }): List<UserDto> {
        val memberUsers = runBlocking {
            // Each member registers and is captured before signing out, so the next registration
            // starts clean.
            List(members) {
                TestAccount.next().register()
                session.currentUser!!.also { signOutSettled() }
            }
        }
        val group = runBlocking {
            // The owner registers last and stays signed in; the group is created with the member
            // ids.
            TestAccount.next().register()
            ServiceLocator.conversationsApi
                .createGroup(CreateGroupConversationRequestDto("Team", memberUsers.map { it.id })).conversation
        }
        conversation.value = group
        rule.setContent {
            OrikoTheme {
                wrap {
                    // The id passed is the owner's, read while the owner is signed in.
                    GroupSettingsScreen(group, session.currentUser!!.id, onBack = {}, onConversationUpdated = { conversation.value = it }, onLeftOrDeleted = { left = true })
                }
            }
        }
        return memberUsers
    }

    private fun serverGroup(): ConversationDto? = runBlocking {
        // Returns null once the group is no longer in the owner's list, which is how leave and
        // delete are checked.
        ServiceLocator.conversationsApi.list().conversations.firstOrNull { it.id == conversation.value!!.id }
    }

    private fun inviteCode() = runBlocking { ServiceLocator.conversationsApi.inviteCode(conversation.value!!.id) }.code

    private fun waitForText(text: String) = rule.waitUntil(15_000) {
        // performScrollToNode throws while no row matches yet, so runCatching turns each failure
        // into a retry until the text appears.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    private fun scrolledTo(text: String): SemanticsNodeInteraction {
        // Exact-text match, unlike waitForText, and it fails at once rather than waiting.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        return rule.onNodeWithText(text)
    }

    private fun memberMenu(name: String, item: String) {
        // Long-pressing a member's row opens that member's action menu.
        scrolledTo(name).performTouchInput { longClick() }
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun renameAndDescribeTheGroup() {
        ownGroup(1)
        // The name field is found as the text field currently holding Team.
        rule.onNode(hasSetTextAction() and hasText("Team")).performTextReplacement("Team Two")
        rule.onNodeWithContentDescription("Save").performClick()
        rule.waitUntil(15_000) { conversation.value?.name == "Team Two" }
        // The second text field is the description.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("Weekly plans")
        rule.onNodeWithContentDescription("Save").performClick()
        rule.waitUntil(15_000) { conversation.value?.description == "Weekly plans" }
        assertEquals("Team Two" to "Weekly plans", serverGroup()!!.let { it.name to it.description })
    }

    @Test
    fun changeTheGroupPhoto() {
        val photo = File(rule.activity.cacheDir, "photo.png")
        // Writes a real 64x48 PNG, so whatever loads the picked image has valid pixels.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // Answers every launch at once with the photo's URI, so the picker returns without
                // starting any activity.
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Uri.fromFile(photo))
                }
            }
        }
        // Provides the fake registry only around the settings screen, through the wrap parameter.
        ownGroup(1) { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { it() } }
        rule.onNodeWithContentDescription("Change group photo").performClick()
        // Done becomes enabled only after the picked image has loaded.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Done") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Done").performClick()
        rule.waitUntil(15_000) { conversation.value!!.avatarUrl != null }
        assertEquals(conversation.value!!.avatarUrl, serverGroup()!!.avatarUrl)
    }

    @Test
    fun addMembersWithTheirKeys() {
        val account = TestAccount.next()
        // The newcomer registers and signs out before the group exists, so they start as a
        // non-member.
        val newcomer = runBlocking { account.register(); session.currentUser!!.also { signOutSettled() } }
        val (ann) = ownGroup(1)
        val group = conversation.value!!
        val me = session.currentUser!!.id
        // The owner sets up a conversation key for the current members; !! fails the test if none
        // is returned.
        val key = runBlocking { ServiceLocator.conversationKeyStore.establish(group.id, me, listOf(me, ann.id))!! }
        scrolledTo("Add members").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(newcomer.username!!)
        rule.waitUntil(15_000) { rule.onAllNodesWithText(newcomer.displayName).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(newcomer.displayName).performClick()
        rule.onAllNodesWithText("Add (1)")[0].performClick()
        // The add screen is gone once its Add (1) button disappears.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Add (1)").fetchSemanticsNodes().isEmpty() }
        assertTrue(serverGroup()!!.participants.any { it.userId == newcomer.id })
        runBlocking {
            signOutSettled()
            session.signIn(account.email, account.password)
            // The newcomer's local keys are cleared first, so the key they load afterwards comes
            // through the server, and it must match the owner's.
            ServiceLocator.conversationKeyStore.clearAll(newcomer.id)
            assertArrayEquals(key, ServiceLocator.conversationKeyStore.ensureKeyLoaded(group.id, newcomer.id))
        }
    }

    @Test
    fun inviteLinkIsShownCopiedSharedAndRegenerated() {
        ownGroup(1)
        waitForText("https://web.app.example/join/")
        // Read from the server after the link is shown, so the copied and shared links can be
        // checked against it.
        val code = inviteCode()
        scrolledTo("Copy link").performClick()
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("https://web.app.example/join/$code", clipboard.primaryClip!!.getItemAt(0).text)
        scrolledTo("Share link").performClick()
        // Share starts a chooser; the send intent sits inside its EXTRA_INTENT and holds the link
        // as EXTRA_TEXT.
        val shared = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://web.app.example/join/$code", shared.getStringExtra(Intent.EXTRA_TEXT))
        scrolledTo("Create new link").performClick()
        // A new link replaces the code on the server; the screen must then show the new one.
        rule.waitUntil(15_000) { inviteCode() != code }
        waitForText("https://web.app.example/join/${inviteCode()}")
    }

    @Test
    fun adminRightsRemovalAndOwnershipTransfer() {
        // The display names of two members are used to find their rows.
        val (ann, bob) = ownGroup(2).map { it.displayName }
        memberMenu(ann, "Make admin")
        // single() also checks that exactly one participant has that name.
        rule.waitUntil(15_000) { serverGroup()!!.participants.single { it.displayName == ann }.isAdmin }
        memberMenu(ann, "Remove admin rights")
        rule.waitUntil(15_000) { !serverGroup()!!.participants.single { it.displayName == ann }.isAdmin }
        memberMenu(bob, "Remove from group")
        rule.waitUntil(15_000) { serverGroup()!!.participants.none { it.displayName == bob } }
        memberMenu(ann, "Transfer ownership")
        rule.waitUntil(15_000) { serverGroup()!!.participants.single { it.displayName == ann }.isOwner }
    }

    @Test
    fun ownerMustTransferBeforeLeavingThenLeaves() {
        val (ann) = ownGroup(1).map { it.displayName }
        scrolledTo("Leave group").performClick()
        // An owner trying to leave first gets a notice; OK dismisses it without leaving.
        rule.onNodeWithText("Transfer ownership to another member before leaving", substring = true).assertExists()
        rule.onNodeWithText("OK").performClick()
        memberMenu(ann, "Transfer ownership")
        // Waits on the local state from onConversationUpdated rather than on the server.
        rule.waitUntil(15_000) { conversation.value!!.participants.single { it.displayName == ann }.isOwner }
        scrolledTo("Leave group").performClick()
        // The dialog's confirm button has the same text as the row, so it is told apart by sitting
        // inside a dialog.
        rule.onNode(hasText("Leave group") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(15_000) { left }
        assertEquals(null, serverGroup())
    }

    @Test
    fun browseMediaAndFiles() {
        ownGroup(1)
        scrolledTo("Media and files").performClick()
        // Both tabs show their empty-state text because nothing has been sent in the group.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("No photos or videos yet").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Files").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("No files yet").fetchSemanticsNodes().isNotEmpty() }
        // A back press through the dispatcher, on the UI thread, must return to settings rather
        // than leave them.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        scrolledTo("Delete group for everyone").assertExists()
    }

    @Test
    fun deleteTheGroupForEveryone() {
        ownGroup(1)
        scrolledTo("Delete group for everyone").performClick()
        // The dialog's confirm button is matched inside the dialog, apart from the row that opened
        // it.
        rule.onNode(hasText("Delete group") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(15_000) { left }
        assertTrue(serverGroup() == null)
    }
}
