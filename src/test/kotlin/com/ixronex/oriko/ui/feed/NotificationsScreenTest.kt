/*
 * Robolectric tests that drive NotificationsScreen against the API reached through ServiceLocator.
 * Each test seeds data through the APIs while signed in as other accounts. It then switches to the
 * recipient with signInAs, renders the screen with show, and waits on on-screen text or on server
 * state. The screen's navigation callbacks only record their argument in openedPost and
 * openedProfile, so the tests can check what a tap would open. tearDown signs out after every test
 * so the next one starts with no session.
 */
package com.ixronex.oriko.ui.feed

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.CreateInvitationRequestDto
import com.ixronex.oriko.network.dto.CreatePostRequestDto
import com.ixronex.oriko.network.dto.CreatePublicProfileRequestDto
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.network.dto.ProfileRole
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsScreenTest {
    /**
     * Order 0 makes this the outer rule, so it is applied before the compose rule launches its
     * ComponentActivity.
     */
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    @After
    fun tearDown() = runBlocking { signOutSettled() }

    /**
     * Creates the public profile under whatever session registerAccount leaves, and the tests
     * depend on that being the new account; returns the account and the new profile's id.
     */
    private fun withProfile(): Pair<TestAccount, String> = runBlocking {
        val account = registerAccount()
        account to ServiceLocator.profilesApi.create(CreatePublicProfileRequestDto(account.user.displayName)).profile.id
    }

    /**
     * Signing out first settles the old session before the switch. Joining the background scope's
     * child jobs waits for the work started by sign-in. Only jobs present when toList takes its
     * snapshot are awaited.
     */
    private fun signInAs(account: TestAccount) = runBlocking {
        signOutSettled()
        ServiceLocator.session.signIn(account.email, account.password)
        ServiceLocator.session.backgroundScope.coroutineContext.job.children.toList().joinAll()
    }

    /**
     * Both start null in each test because JUnit builds a new instance per test method; the waits
     * below poll them until a tap sets them.
     */
    private var openedPost: PostDto? = null
    private var openedProfile: String? = null

    /**
     * Calls setContent, which the compose rule allows only once per test, so each test renders a
     * single NotificationsScreen.
     */
    private fun show() = rule.setContent {
        OrikoTheme {
            NotificationsScreen(onBack = {}, onOpenPost = { openedPost = it }, onOpenProfile = { openedProfile = it }, onOpenChat = {}, onOpenMessageRequests = {})
        }
    }

    /**
     * Uses onAllNodes so that zero matches while the list loads means keep waiting rather than a
     * failure; the 30 s limit covers the first load.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listMarksAllReadAndOpensWhatANotificationIsAbout() {
        // a's post and profile are created as a; b is registered after, so the like and follow
        // below run as b and give a two notifications.
        val (a, profileA) = withProfile()
        val post = runBlocking { ServiceLocator.feedApi.createPost(CreatePostRequestDto(profileId = profileA, body = "Hi")).post }
        val (b, _) = withProfile()
        runBlocking {
            ServiceLocator.feedApi.like(post.id)
            ServiceLocator.profilesApi.follow(profileA)
        }
        signInAs(a)
        // Checks the server count before the screen opens, so the drop to 0 at the next wait can
        // only come from opening the list, with no notification tapped.
        assertEquals(2, runBlocking { ServiceLocator.notificationsApi.unreadCount() }.count)
        show()
        waitFor("${b.user.displayName} liked your post")
        rule.waitUntil(15_000) { runBlocking { ServiceLocator.notificationsApi.unreadCount() }.count == 0 }
        rule.onNodeWithText("${b.user.displayName} liked your post").performClick()
        rule.waitUntil(15_000) { openedPost != null }
        assertEquals(post.id, openedPost!!.id)
        // The follow notification hands back b's username, not a profile id.
        rule.onNodeWithText("${b.user.displayName} followed you").performClick()
        rule.waitUntil(15_000) { openedProfile != null }
        assertEquals(b.user.username, openedProfile)
    }

    @Test
    fun scrollingToTheEndLoadsMore() {
        // A second account likes and unlikes a's post 31 times. The test relies on each like
        // adding a row, and on index 30 lying past the first page.
        val (a, profileA) = withProfile()
        val post = runBlocking { ServiceLocator.feedApi.createPost(CreatePostRequestDto(profileId = profileA, body = "Hi")).post }
        withProfile()
        runBlocking {
            repeat(31) {
                ServiceLocator.feedApi.like(post.id)
                ServiceLocator.feedApi.unlike(post.id)
            }
        }
        signInAs(a)
        show()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("liked your post", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Scrolling to index 29 reaches the end of what is loaded. performScrollToIndex(30) fails
        // while that row doesn't exist, so runCatching retries it until a further page arrives.
        rule.onNode(hasScrollAction()).performScrollToIndex(29)
        rule.waitUntil(15_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToIndex(30) }.isSuccess }
    }

    @Test
    fun acceptOneTeamInvitationAndDeclineAnother() {
        // The invitee only has an account; each withProfile after it creates a different profile,
        // and that profile's account sends one invitation.
        val invitee = registerAccount()
        val (_, first) = withProfile()
        runBlocking { ServiceLocator.profilesApi.invite(first, CreateInvitationRequestDto(invitee.user.id, ProfileRole.EDITOR)) }
        val (_, second) = withProfile()
        runBlocking { ServiceLocator.profilesApi.invite(second, CreateInvitationRequestDto(invitee.user.id, ProfileRole.MODERATOR)) }
        signInAs(invitee)
        show()
        waitFor("Team invitations")
        // With two invitations there are two Accept buttons; after one is accepted exactly one
        // must remain.
        rule.onAllNodesWithText("Accept")[0].performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Accept").fetchSemanticsNodes().size == 1 }
        // onNodeWithText needs a single match, which holds because only one invitation is left.
        rule.onNodeWithText("Decline").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Decline").fetchSemanticsNodes().isEmpty() }
        // Runs as the invitee, so an empty list means both invitations were handled, one by each
        // button.
        assertEquals(0, runBlocking { ServiceLocator.invitationsApi.list() }.invitations.size)
    }
}
