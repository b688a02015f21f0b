/*
 * Checks two things. The identity-key backups made at registration must open only with the account
 * password or the recovery code. A conversation key sealed by one member must open for another
 * member. Both tests go through the app's IdentityBootstrap and ConversationKeyStore against the
 * server, and the @After hook waits for background work before signing out.
 */
package com.ixronex.oriko.crypto

import com.ixronex.oriko.TestAccount
import com.ixronex.oriko.signOutSettled
import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.CreateConversationRequestDto
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Key backups and conversation key envelopes, through the app's key stores and stubs/server. */
@RunWith(RobolectricTestRunner::class)
class KeyBackupAndEnvelopeTest {
    private val session get() = ServiceLocator.session

    @After fun signOut() = runBlocking { signOutSettled() }

    private suspend fun registerAndAwaitKeys(account: TestAccount): String {
        account.register()
        // register returns only once this prompt is showing, so the cast holds; the code is needed
        // later for the recovery-code restore.
        return (session.pendingPrompt.value as Session.PendingPrompt.RevealRecoveryCode).code
    }

    @Test
    fun backupsOpenWithThePasswordOrTheRecoveryCodeOnly() = runBlocking {
        val account = TestAccount.next()
        val code = registerAndAwaitKeys(account)
        val uid = session.currentUser!!.id
        val original = session.identityKeyStore.existingKeyPair(uid)!!
        val bootstrap = session.identityBootstrap

        // A wrong password must come back as WRONG_PASSWORD rather than as an exception.
        assertEquals(IdentityBootstrap.RestoreResult.WRONG_PASSWORD, bootstrap.restoreBackup(uid, "wrong"))
        assertEquals(IdentityBootstrap.RestoreResult.RESTORED, bootstrap.restoreBackup(uid, account.password))
        // Restoring must reproduce exactly the key pair created at registration.
        assertEquals(original, session.identityKeyStore.existingKeyPair(uid))
        // The recovery-code path also reports a wrong code as WRONG_PASSWORD.
        assertEquals(IdentityBootstrap.RestoreResult.WRONG_PASSWORD, bootstrap.restoreFromRecoveryCode(uid, "2222-2222-2222"))
        // Case and dashes don't matter.
        assertEquals(IdentityBootstrap.RestoreResult.RESTORED, bootstrap.restoreFromRecoveryCode(uid, code.lowercase().replace("-", "")))
        assertEquals(original, session.identityKeyStore.existingKeyPair(uid))
    }

    @Test
    fun conversationKeySealedToMembersOpensForAMember() = runBlocking {
        val bob = TestAccount.next()
        registerAndAwaitKeys(bob)
        val bobId = session.currentUser!!.id
        session.signOut()

        registerAndAwaitKeys(TestAccount.next())
        val aliceId = session.currentUser!!.id
        val conversation = apiCall { ServiceLocator.conversationsApi.createOrGet(CreateConversationRequestDto(bobId)) }.conversation
        // Alice is signed in here and establishes the key for both member ids; the returned key is
        // what Bob must later obtain.
        val key = ServiceLocator.conversationKeyStore.establish(conversation.id, aliceId, listOf(aliceId, bobId))!!
        session.signOut()

        session.signIn(bob.email, bob.password)
        val keys = ServiceLocator.conversationKeyStore
        // Clearing Bob's local keys means the key he obtains next is not one already stored
        // locally for him.
        keys.clearAll(bobId)
        assertArrayEquals(key, keys.ensureKeyLoaded(conversation.id, bobId))
    }
}
