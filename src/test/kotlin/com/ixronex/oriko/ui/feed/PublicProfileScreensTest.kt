/*
 * Robolectric tests for PublicProfileScreen and the screens reached from it: follow and follow
 * requests, the follower lists, search, editing, messaging, report and block, team roles and
 * invitations, and a missing profile. Every account is created through author or registerAccount,
 * and the session is left signed in as the last one created. Calling author() with no arguments
 * just before rendering makes the viewer a different user from the profile being viewed.
 * Assertions usually poll the server through api, or status, inside waitUntil instead of trusting
 * the UI alone. tearDown signs out so that no session carries over between tests.
 */
package com.ixronex.oriko.ui.feed

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.CreateInvitationRequestDto
import com.ixronex.oriko.network.dto.CreatePostRequestDto
import com.ixronex.oriko.network.dto.CreatePublicProfileRequestDto
import com.ixronex.oriko.network.dto.MessagePrivacy
import com.ixronex.oriko.network.dto.ProfileRole
import com.ixronex.oriko.network.dto.PublicProfileDto
import com.ixronex.oriko.network.dto.UpdateProfileRequestDto
import com.ixronex.oriko.network.dto.UpdatePublicProfileRequestDto
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.signOutSettled
import com.ixronex.oriko.ui.settings.RegisterActivityRule
import com.ixronex.oriko.ui.settings.TestAccount
import com.ixronex.oriko.ui.settings.registerAccount
import com.ixronex.oriko.ui.theme.OrikoTheme
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PublicProfileScreensTest {
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so each use reads ServiceLocator.profilesApi again rather than keeping the value
     * from when the class was built.
     */
    private val api get() = ServiceLocator.profilesApi

    @After
    fun tearDown() = runBlocking { signOutSettled() }

    /** Registers a user with a public profile and, if given, one post; the session stays signed in as them. */
    private fun author(post: String? = null, private: Boolean = false): Pair<TestAccount, PublicProfileDto> = runBlocking {
        val account = registerAccount()
        // var because a private profile replaces it below with the updated copy the server
        // returns.
        var profile = api.create(CreatePublicProfileRequestDto(account.user.displayName)).profile
        post?.let { ServiceLocator.feedApi.createPost(CreatePostRequestDto(profileId = profile.id, body = it)) }
        // Privacy is switched on after the post is made, so a private profile still has a post
        // that the screen must hide.
        if (private) profile = api.update(profile.id, UpdatePublicProfileRequestDto(isPrivate = true)).profile
        account to profile
    }

    /**
     * Every callback defaults to a no-op, so a test passes only the ones it checks.
     */
    private fun show(username: String, onOpenAuthor: (String) -> Unit = {}, onOpenUser: (UserDto) -> Unit = {}, onBack: () -> Unit = {}) =
        rule.setContent { OrikoTheme { PublicProfileScreen(username, onBack = onBack, onOpenAuthor = onOpenAuthor, onOpenUser = onOpenUser) } }

    /**
     * Restricts matching to the Button role so a label that also appears as plain text still gives
     * onNode the single match it needs.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    /**
     * Same matcher as button, but through onAllNodes, so an empty result while loading keeps the
     * wait going instead of throwing.
     */
    private fun waitForButton(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitFor(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Asks the server, as the current session, for its follow state toward the profile.
     */
    private fun status(profileId: String) = runBlocking { api.followStatus(profileId) }

    @Test
    fun viewOthersAndOwnProfileWithPosts() {
        val (a, _) = author("Hello from A")
        // The second author leaves the session as me, so a's profile is viewed by another user and
        // should offer Follow, while me's own profile offers Edit profile.
        val (me, _) = author("My own post")
        // Mutable state lets the test change which profile is shown without a second setContent,
        // which the rule forbids.
        var username by mutableStateOf(a.user.username!!)
        // key(username) throws away the old screen's state when the username changes, so the
        // second profile loads from scratch.
        rule.setContent { OrikoTheme { key(username) { PublicProfileScreen(username, onBack = {}) } } }
        waitFor("Hello from A")
        waitForButton("Follow")
        username = me.user.username!!
        waitFor("My own post")
        waitForButton("Edit profile")
    }

    @Test
    fun privateProfileHidesPostsAndFollowIsARequestThatCanBeWithdrawn() {
        val (a, profile) = author("Secret post", private = true)
        // A profile-less second author only switches the session, so the private profile is seen
        // from outside.
        author()
        show(a.user.username!!)
        waitFor("This profile is private")
        rule.onNodeWithText("Secret post").assertDoesNotExist()
        button("Request to follow").performClick()
        rule.waitUntil(15_000) { status(profile.id).requested }
        // The pending button reads Requested; tapping it again withdraws the request, which the
        // next wait confirms on the server.
        button("Requested").performClick()
        rule.waitUntil(15_000) { !status(profile.id).requested }
        waitForButton("Request to follow")
    }

    @Test
    fun followAndUnfollow() {
        val (a, profile) = author("Post")
        author()
        show(a.user.username!!)
        waitFor("Post")
        button("Follow").performClick()
        rule.waitUntil(15_000) { status(profile.id).following }
        button("Following").performClick()
        rule.waitUntil(15_000) { !status(profile.id).following }
        waitForButton("Follow")
        // A reload after a follow shows the server's count, which already holds it.
        val controller = PublicProfileController(api, ServiceLocator.feedApi, a.user.username!!)
        runBlocking { controller.load(); controller.loadFollowStatus(); controller.toggleFollow(); controller.load() }
        assertEquals(1, controller.followerCount)
    }

    @Test
    fun followersAndFollowingListsOpenAProfile() {
        val (a, profileA) = author()
        // f is the session from here on, so the follow below is f following a.
        val (f, _) = author()
        runBlocking { api.follow(profileA.id) }
        // The feed's profile route shows each next username through the same PublicProfileScreen call.
        rule.setContent { OrikoTheme { FeedScreen(f.user.username, f.user.id, openProfileUsername = a.user.username) } }
        // The chain goes a's Followers (lists f), then f's profile, then f's Following (lists a),
        // then back to a, shown by the handle.
        waitForStat("Followers").performClick()
        waitFor(f.user.displayName)
        rule.onNodeWithText(f.user.displayName).performClick()
        waitForStat("Following").performClick()
        waitFor(a.user.displayName)
        rule.onNodeWithText(a.user.displayName).performClick()
        waitForStat("Followers")
        rule.onNodeWithText("@${a.user.username}").assertExists()
    }

    /** Waits for a profile's Followers or Following counter, which only the profile itself shows. */
    private fun waitForStat(label: String) = (hasText(label) and hasClickAction() and !SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).let { stat ->
        rule.waitUntil(15_000) { rule.onAllNodes(stat).fetchSemanticsNodes().isNotEmpty() }
        // Excluding the Button role keeps the Follow button, which also reads Following once
        // followed, from matching beside the counter; the caller gets the counter to click.
        rule.onNode(stat)
    }

    @Test
    fun findProfileBySearch() {
        val (a, _) = author()
        // An account with no public profile, used to check that search doesn't find it.
        val noProfile = registerAccount()
        // The searcher is a third user with its own profile.
        author()
        var opened: String? = null
        rule.setContent { OrikoTheme { FindProfileScreen(onBack = {}, onOpenProfile = { opened = it }) } }
        // The screen has one text field, the search box.
        rule.onNode(hasSetTextAction()).performTextInput(a.user.username!!)
        waitFor(a.user.displayName)
        rule.onNodeWithText(a.user.displayName).performClick()
        // The screen hands back the username, not a profile id.
        assertEquals(a.user.username, opened)
        rule.onNode(hasSetTextAction()).performTextReplacement(noProfile.user.username!!)
        waitFor("No one found")
    }

    @Test
    fun editMyProfile() {
        val (me, profile) = author()
        show(me.user.username!!)
        waitFor("Edit profile")
        button("Edit profile").performClick()
        // The name field is found by its prefilled value, the profile's current display name.
        rule.onNode(hasText(profile.displayName) and hasSetTextAction()).performTextReplacement("Renamed")
        rule.onNode(hasText("Tell people about yourself") and hasSetTextAction()).performTextInput("New bio")
        // The only Switch on the form; the server check below expects it to make the profile
        // private.
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performClick()
        button("Save").performClick()
        // Edit profile showing again means the form closed after saving.
        waitFor("Edit profile")
        rule.onNodeWithText("New bio").assertExists()
        val saved = runBlocking { api.profile(me.user.username!!) }.profile
        assertEquals("Renamed" to true, saved.displayName to saved.isPrivate)
    }

    @Test
    fun messageTheOwnerOrSendARequestOn428() {
        val (a, _) = author()
        // Runs as a, so a's own account accepts only message requests.
        runBlocking { ServiceLocator.usersApi.updateProfile(UpdateProfileRequestDto(messagePrivacy = MessagePrivacy.REQUESTS)) }
        author()
        var requestTo: UserDto? = null
        show(a.user.username!!, onOpenUser = { requestTo = it })
        waitFor("Message")
        button("Message").performClick()
        rule.waitUntil(15_000) { requestTo != null }
        // With requests-only privacy the test expects Message to pass a's user to onOpenUser.
        assertEquals(a.user.id, requestTo!!.id)
    }

    @Test
    fun reportTheProfileThenBlockItsOwner() {
        val (a, profile) = author()
        author()
        var closed = false
        show(a.user.username!!, onBack = { closed = true })
        waitFor(a.user.displayName)
        // The profile actions menu appears only after loading, so the wait avoids a missing-node
        // failure.
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Действия с профилем")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("Действия с профилем")).performClick()
        rule.onNodeWithText("Пожаловаться").performClick()
        rule.onNodeWithText("Spam").performClick()
        // The send button may be off-screen in the report form, so it is scrolled into view before
        // the click.
        rule.onNodeWithText("Send report").performScrollTo().performClick()
        waitFor("Report sent")
        rule.onNodeWithText("Done").performClick()
        rule.onNode(hasContentDescription("Действия с профилем")).performClick()
        rule.onNodeWithText("Заблокировать").performClick()
        // hasClickAction picks the confirm button over any plain text that reads Block.
        rule.onNode(hasText("Block") and hasClickAction()).performClick()
        rule.waitUntil(15_000) { closed }
        // The block is made against the profile's owner user, and the blocker has no other blocks.
        assertEquals(listOf(profile.ownerId), runBlocking { ServiceLocator.blockApi.blocked() }.blocks.map { it.userId })
    }

    @Test
    fun teamMembersRolesAndInvitations() {
        // Both accounts are registered before author(), so the session ends up as the profile's
        // owner.
        val member = registerAccount()
        val invitee = registerAccount()
        val (owner, profile) = author()
        runBlocking {
            // Invites as the owner, accepts as the member, then signs back in as the owner and
            // joins the background jobs as signInAs does.
            val inv = api.invite(profile.id, CreateInvitationRequestDto(member.user.id, ProfileRole.EDITOR)).invitation
            signOutSettled()
            ServiceLocator.session.signIn(member.email, member.password)
            ServiceLocator.invitationsApi.accept(inv.id)
            signOutSettled()
            ServiceLocator.session.signIn(owner.email, owner.password)
            ServiceLocator.session.backgroundScope.coroutineContext.job.children.toList().joinAll()
        }
        show(owner.user.username!!)
        waitFor("Team")
        button("Team").performClick()
        waitFor(member.user.displayName)
        rule.onNodeWithText("Editor").assertExists()
        rule.onNode(hasContentDescription("Change role")).performClick()
        rule.onNodeWithText("Admin").performClick()
        // single() also asserts the member list holds exactly one entry.
        rule.waitUntil(15_000) { runBlocking { api.members(profile.id) }.members.single().role == ProfileRole.ADMIN }
        rule.onNode(hasContentDescription("Change role")).performClick()
        rule.onNodeWithText("Remove from team").performClick()
        rule.waitUntil(15_000) { runBlocking { api.members(profile.id) }.members.isEmpty() }

        rule.onNodeWithText("Invite to team").performClick()
        // The invite dialog's search box is the only text field on screen at this point.
        rule.onNode(hasSetTextAction()).performTextInput(invitee.user.username!!)
        waitFor(invitee.user.displayName)
        rule.onNodeWithText(invitee.user.displayName).performClick()
        rule.onNodeWithText("Moderator").performClick()
        button("Send invitation").performClick()
        waitFor("Cancel invitation")
        // The pending row joins the chosen role and its status.
        rule.onNodeWithText("Moderator · Pending").assertExists()
        rule.onNodeWithText("Cancel invitation").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Cancel invitation").fetchSemanticsNodes().isEmpty() }
        // The status is compared by enum name; a cancelled invitation must no longer be pending.
        assertTrue(runBlocking { api.invitations(profile.id) }.invitations.none { it.status.name == "PENDING" })
    }

    @Test
    fun aProfileThatDoesNotExistShowsTheError() {
        // Signs someone in; the nanoTime suffix gives a username no account is expected to have.
        author()
        show("nobody_" + System.nanoTime())
        waitFor("This profile is unavailable")
        rule.onNodeWithText("Profile not found").assertExists()
    }
}
