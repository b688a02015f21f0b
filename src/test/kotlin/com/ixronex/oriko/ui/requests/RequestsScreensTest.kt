/*
 * Robolectric tests for MessageRequestsScreen, covering both incoming message requests and follow
 * requests on a private profile. withOthers builds the scene: the main account registers and runs
 * its setup, each other action runs under a new account aimed at the main user's id, and the
 * session ends signed in as the main account. show renders the screen for that id and stores the
 * conversation passed to onAccepted. Checks wait on on-screen text and then confirm the result
 * through the server APIs.
 */
package com.ixronex.oriko.ui.requests

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixronex.oriko.TestAccount
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.CreateMessageRequestDto
import com.ixronex.oriko.network.dto.CreatePublicProfileRequestDto
import com.ixronex.oriko.network.dto.UpdatePublicProfileRequestDto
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
class RequestsScreensTest {
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Set by onAccepted; a new test instance starts it at null.
     */
    private var accepted: ConversationDto? = null

    @After
    fun tearDown() = runBlocking { signOutSettled() }

    /** Registers [me] and runs [first] as it, lets each of [others] (fresh accounts) act once toward
     *  [me]'s user id, then signs back in as [me]. */
    private fun withOthers(me: TestAccount, first: suspend () -> Unit, vararg others: suspend (String) -> Unit): String = runBlocking {
        // register is expected to leave [me] signed in, because currentUser!! below throws
        // otherwise.
        me.register()
        first()
        val myId = ServiceLocator.session.currentUser!!.id
        for (act in others) {
            signOutSettled()
            TestAccount.next().register()
            // The user id is passed in because the acting account can't read [me]'s session.
            act(myId)
        }
        signOutSettled()
        ServiceLocator.session.signIn(me.email, me.password)
        myId
    }

    private fun show(myId: String) = rule.setContent {
        OrikoTheme { MessageRequestsScreen(myId, onBack = {}, onAccepted = { accepted = it }) }
    }

    /**
     * present = false waits for the text to disappear instead of appear.
     */
    private fun waitForText(text: String, present: Boolean = true) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun acceptsAndDeclinesMessageRequests() {
        // Builds an action that sends one message request with the given text to the user id it
        // receives.
        fun send(text: String): suspend (String) -> Unit = { to -> ServiceLocator.requestsApi.create(CreateMessageRequestDto(to, text)) }
        val myId = withOthers(TestAccount.next(), {}, send("Hello from Ann"), send("Buy my course"))
        show(myId)
        waitForText("Buy my course")
        // Newest first: the course pitch is the first row.
        rule.onAllNodesWithContentDescription("Decline")[0].performClick()
        waitForText("Buy my course", present = false)
        // One request is left after the decline, so there is a single Accept button.
        rule.onNodeWithContentDescription("Accept").performClick()
        rule.waitUntil(15_000) { accepted != null }
        // The accepted conversation holds [me] and the sender.
        assertEquals(2, accepted!!.participants.size)
        // Zero incoming means one request was declined and the other accepted.
        assertEquals(0, runBlocking { ServiceLocator.requestsApi.incoming() }.requests.size)
    }

    @Test
    fun acceptsAFollowRequest() {
        val me = TestAccount.next()
        // Filled in by the first block and read by the follower's block, which runs later in
        // withOthers.
        var profileId = ""
        val myId = withOthers(me, {
            profileId = ServiceLocator.profilesApi.create(CreatePublicProfileRequestDto("My page")).profile.id
            ServiceLocator.profilesApi.update(profileId, UpdatePublicProfileRequestDto(isPrivate = true))
        }, { _ ->
            ServiceLocator.profilesApi.create(CreatePublicProfileRequestDto("Follower page"))
            ServiceLocator.profilesApi.follow(profileId)
        })
        show(myId)
        // The follow requests are on a separate tab from message requests.
        rule.onNodeWithText("Follows").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Accept").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Accept").performClick()
        waitForText("No follow requests")
        // Accepting turns the request into a follower on the server.
        assertEquals(1, runBlocking { ServiceLocator.profilesApi.followers(profileId) }.followers.size)
    }
}
