/*
 * Robolectric tests for the account and app settings screens. Most tests register an account,
 * render one screen with setContent, act on it, and then check the result through the session's
 * current user or the server APIs. Widgets are told apart by semantics instead of plain text, for
 * example click action, dialog ancestry or field index, because the same label often appears more
 * than once. The theme test restores the appearance setting it changed.
 */
package com.ixronex.oriko.ui.settings

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.BlockUserRequestDto
import com.ixronex.oriko.network.dto.MessagePrivacy
import com.ixronex.oriko.network.dto.RegisterRequestDto
import com.ixronex.oriko.ui.legal.TermsOfUseContent
import com.ixronex.oriko.ui.theme.AppearanceMode
import com.ixronex.oriko.ui.theme.OrikoTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * One 15 s limit for every wait in this class.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000, condition)

    @Test
    fun editAccountSavesNameAndUsername() {
        val account = registerAccount()
        var closed = false
        rule.setContent { OrikoTheme { EditAccountScreen(session, onBack = { closed = true }, onSaved = {}) } }
        // Replaces the first character of the username with "e", so "u123" becomes "e123".
        val handle = "e" + account.user.username!!.drop(1)
        // Each field is found by the value it starts with.
        rule.onNode(hasSetTextAction() and hasText(account.user.displayName)).performTextReplacement("Edited Name")
        rule.onNode(hasSetTextAction() and hasText(account.user.username!!)).performTextReplacement(handle)
        rule.onNodeWithText("Save").performClick()
        waitFor { closed }
        assertEquals("Edited Name", session.currentUser?.displayName)
        assertEquals(handle, session.currentUser?.username)
    }

    @Test
    fun changePasswordThenSignInWithTheNewOne() {
        val account = registerAccount()
        var done = false
        rule.setContent { OrikoTheme { ChangePasswordScreen(session, onBack = {}, onDone = { done = true }) } }
        // Field order is current password first, then the new one.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(account.password)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("new-password-2")
        // hasClickAction picks the button over the screen title that shares its text.
        rule.onNode(hasText("Change password") and hasClickAction()).performClick()
        waitFor { done }
        // Signing in again with the new password and getting the same user id shows the change
        // reached the server.
        runBlocking {
            session.signOut()
            session.signIn(account.email, "new-password-2")
        }
        assertEquals(account.user.id, session.currentUser?.id)
    }

    @Test
    fun wrongCurrentPasswordIsRefused() {
        registerAccount()
        var done = false
        rule.setContent { OrikoTheme { ChangePasswordScreen(session, onBack = {}, onDone = { done = true }) } }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("not-my-password")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("new-password-2")
        rule.onNode(hasText("Change password") and hasClickAction()).performClick()
        // Substring match, since the error text may carry more detail after this prefix.
        waitFor { rule.onAllNodesWithText("Couldn't change the password", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(done)
    }

    @Test
    fun messagePrivacySwitchesToRequestsOnly() {
        registerAccount()
        rule.setContent { OrikoTheme { MessagePrivacyScreen(session, onBack = {}) } }
        rule.onNodeWithText("Message requests").performClick()
        // Waits on the session's user, which reflects the saved setting.
        waitFor { session.currentUser?.messagePrivacy == MessagePrivacy.REQUESTS }
    }

    @Test
    fun blockedUsersListAndUnblock() {
        val blocked = registerAccount().user
        // The second account is the session, so it is the one that blocks the first.
        registerAccount()
        runBlocking { ServiceLocator.blockApi.block(blocked.id, BlockUserRequestDto()) }
        rule.setContent { OrikoTheme { BlockedUsersScreen(onBack = {}) } }
        waitFor { rule.onAllNodesWithText(blocked.displayName).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Unblock").performClick()
        waitFor { rule.onAllNodesWithText(blocked.displayName).fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { ServiceLocator.blockApi.blocked() }.blocks.isEmpty())
    }

    @Test
    fun blockedUsersNextPageTappedTwiceShowsOnce() {
        val first = registerAccount().user
        // Thirty more users registered straight through authApi, with emails and usernames built
        // from first's id and username so each run gets new values.
        val others = (1..30).map { n ->
            runBlocking { ServiceLocator.authApi.register(RegisterRequestDto("b$n-${first.id}@example.test", "password-1", "Blocked $n", "b${n}_${first.username}", "", TermsOfUseContent.VERSION)) }.user
        }
        registerAccount()
        // first is blocked before the others; the test expects "Blocked 30" at the top and first
        // on a later page.
        runBlocking { (listOf(first) + others).forEach { ServiceLocator.blockApi.block(it.id, BlockUserRequestDto()) } }
        rule.setContent { OrikoTheme { BlockedUsersScreen(onBack = {}) } }
        waitFor { rule.onAllNodesWithText("Blocked 30").fetchSemanticsNodes().isNotEmpty() }
        // Brings the next-page control into view.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("..."))
        // Both taps go in one input with the clock held, so the second can reach the button before a frame removes it.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("...").performTouchInput { click(); click() }
        rule.mainClock.autoAdvance = true
        waitFor { rule.onAllNodesWithText(first.displayName).fetchSemanticsNodes().isNotEmpty() }
        // The list only composes rows near the viewport, so scrolling to index 30 makes first's
        // row countable.
        rule.onNode(hasScrollAction()).performScrollToIndex(30)
        // One match means the doubled tap did not add the page twice.
        assertEquals(1, rule.onAllNodesWithText(first.displayName).fetchSemanticsNodes().size)
    }

    @Test
    fun requestAccountDeletionAndCancelIt() {
        registerAccount()
        val open = mutableStateOf(true)
        // open lets the test remove the screen and bring it back; onBack sets it false.
        rule.setContent { OrikoTheme { if (open.value) DeleteAccountScreen(session, onBack = { open.value = false }) } }
        // The first button lies outside any dialog and opens the confirmation; the next line
        // confirms inside the dialog.
        rule.onNode(hasText("Delete account") and hasClickAction() and !hasAnyAncestor(isDialog())).performClick()
        rule.onNode(hasText("Delete account") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        waitFor { session.currentUser?.deletionRequestedAt != null }
        rule.onNodeWithText("Request sent").assertExists()
        // Taking the screen down and waiting for idle before reopening makes it compose again from
        // the session, which now offers Cancel deletion.
        open.value = false
        rule.waitForIdle()
        open.value = true
        rule.onNode(hasText("Cancel deletion") and hasClickAction() and !hasAnyAncestor(isDialog())).performClick()
        rule.onNode(hasText("Cancel deletion") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        // Cancelling is expected to call onBack, which closes the screen.
        waitFor { !open.value }
        assertNull(session.currentUser?.deletionRequestedAt)
    }

    @Test
    fun regenerateRecoveryCodeRevealsTheNewCode() {
        registerAccount()
        rule.setContent { OrikoTheme { SettingsScreen(session, onSignOut = {}) } }
        // The entry sits far down the settings list, so it is scrolled into view first.
        rule.onNodeWithText("Regenerate recovery code").performScrollTo().performClick()
        rule.onNodeWithText("Regenerate").performClick()
        waitFor { rule.onAllNodesWithText("Your recovery code").fetchSemanticsNodes().isNotEmpty() }
        // A key backup is read back from the server after regenerating.
        assertNotNull(runBlocking { ServiceLocator.cryptoApi.keyBackup() })
    }

    @Test
    fun themeSwitchAppliesAtOnce() {
        rule.setContent { OrikoTheme { ThemeSettingsScreen(onBack = {}) } }
        rule.onNodeWithText("Dark").performClick()
        rule.waitForIdle()
        // AppearanceMode.current is global, so the choice is visible without reading the UI.
        assertEquals(AppearanceMode.DARK, AppearanceMode.current)
        // Restores the system appearance so later tests don't start in dark mode.
        AppearanceMode.set(ApplicationProvider.getApplicationContext<Context>(), AppearanceMode.SYSTEM)
    }

    @Test
    fun termsAndPrivacyPolicyOpen() {
        registerAccount()
        rule.setContent { OrikoTheme { SettingsScreen(session, onSignOut = {}) } }
        rule.onNodeWithText("Terms of use").performScrollTo().performClick()
        rule.onNodeWithText("Oriko Terms of Use").assertExists()
        // Closing the terms returns to the settings list before the privacy entry is tapped.
        rule.onNodeWithContentDescription("Close").performClick()
        rule.onNodeWithText("Privacy policy").performScrollTo().performClick()
        rule.onNodeWithText("Oriko Privacy Policy").assertExists()
    }
}
