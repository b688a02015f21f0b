/*
 * Tests two group screens on their own by capturing their callbacks instead of following
 * navigation. addsAMember searches users in AddMembersScreen, checks that an existing member is
 * flagged, picks a newcomer and checks that only the newcomer's id is passed to onConfirm.
 * joinsByInviteCode has one account create a group and fetch its invite code, then a second
 * account enters that code in JoinGroupScreen, previews the group and joins. The returned
 * conversation must list both accounts. Every test signs out afterwards.
 */
package com.ixronex.oriko.ui.chats

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.CreateGroupConversationRequestDto
import com.ixronex.oriko.signOutSettled
import com.ixronex.oriko.ui.settings.RegisterActivityRule
import com.ixronex.oriko.ui.theme.OrikoTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupScreensTest {
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    @After
    fun tearDown() = runBlocking { signOutSettled() }

    /**
     * Exact-text match, retried for up to 15 seconds while search results load from the server.
     */
    private fun waitForText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Confirm hands the picked ids on; GroupSettingsController.addMembers applies them (see GroupSettingsScreenTest). */
    @Test
    fun addsAMember() {
        val member = registerUser()
        val newcomer = registerUser()
        val me = registerUser()
        var confirmed: List<String>? = null
        rule.setContent {
            // The member's id is in the existing set, so searching for them should show them as
            // already in the group.
            OrikoTheme { AddMembersScreen(me.id, setOf(me.id, member.id), onBack = {}, onConfirm = { confirmed = it }) }
        }
        val field = rule.onNode(hasSetTextAction())
        // username is nullable on the user type; these accounts are expected to have one.
        field.performTextInput(member.username!!)
        waitForText("Already in the group")
        // Clears the field so the next search holds only the newcomer's username.
        field.performTextClearance()
        field.performTextInput(newcomer.username!!)
        waitForText(newcomer.displayName)
        rule.onNodeWithText(newcomer.displayName).performClick()
        // The button label counts the picked users; [0] is used because the label can appear in
        // more than one node.
        rule.onAllNodesWithText("Add (1)")[0].performClick()
        assertEquals(listOf(newcomer.id), confirmed)
    }

    @Test
    fun joinsByInviteCode() {
        val owner = registerUser()
        val code = runBlocking {
            // The group is created with no other members while the owner is signed in, and its
            // invite code is fetched before the next account registers.
            val group = ServiceLocator.conversationsApi.createGroup(CreateGroupConversationRequestDto("Chess night", emptyList())).conversation
            ServiceLocator.conversationsApi.inviteCode(group.id).code
        }
        val me = registerUser()
        var joined: ConversationDto? = null
        rule.setContent { OrikoTheme { JoinGroupScreen(onBack = {}, onJoined = { joined = it }) } }
        rule.onNode(hasSetTextAction()).performTextInput(code)
        // Check looks the code up and shows the group's name before Join is offered.
        rule.onNodeWithText("Check").performClick()
        waitForText("Chess night")
        rule.onNodeWithText("Join").performClick()
        rule.waitUntil(15_000) { joined != null }
        // Participant ids are compared as a set, so their order does not matter.
        assertEquals(setOf(owner.id, me.id), joined!!.participants.map { it.userId }.toSet())
    }
}
