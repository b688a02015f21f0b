/*
 * Helpers shared by the suite's tests, which all run against one shared server. TestAccount
 * creates unique credentials and registers them through the app's Session. eventually polls a
 * suspend condition until it holds. signOutSettled waits for the session's background jobs before
 * signing out. printedResetToken reads a reset token back out of the server's log file. A
 * registration counts as done only once Session's pending prompt has become the recovery-code
 * reveal, so later steps can read the code from it.
 */
package com.ixronex.oriko

import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.network.ServiceLocator
import java.io.File
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.withTimeout

/** A fresh account's details; every test registers its own users on the shared stub server.
 *  [register] returns once the identity key is set up. */
data class TestAccount(val email: String, val password: String, val username: String, val phone: String) {
    suspend fun register() {
        // Clearing first means a RevealRecoveryCode left over from an earlier account cannot
        // satisfy the wait below.
        ServiceLocator.session.clearPendingPrompt()
        ServiceLocator.session.register(email, password, "User $username", username, phone, "2026-01")
        // The check's message is the session's error text, so a failed registration reports the
        // server's reason instead of a bare false.
        check(ServiceLocator.session.currentUser?.email == email) { "${ServiceLocator.session.errorMessage.value}" }
        // The identity key and its backups are set up in the background; the recovery code is last.
        eventually { ServiceLocator.session.pendingPrompt.value is Session.PendingPrompt.RevealRecoveryCode }
    }

    companion object {
        fun next(): TestAccount {
            // A dashless UUID cut to 10 characters tags the e-mail, password and username, so
            // accounts from separate tests never collide on the shared server.
            val tag = UUID.randomUUID().toString().replace("-", "").take(10)
            return TestAccount("$tag@example.com", "password-$tag", "u$tag", "+1555" + Random.nextInt(1_000_000, 9_999_999))
        }
    }
}

/**
 * Polls every 50 ms and throws TimeoutCancellationException if the condition is still false after
 * 15 seconds. A condition that is already true returns without any delay.
 */
suspend fun eventually(condition: suspend () -> Boolean) = withTimeout(15_000) {
    while (!condition()) delay(50)
}

/** Signs out once the session's background work (key set-up after a sign-in) is done, so none
 *  of it runs on under the next test's account. */
suspend fun signOutSettled() {
    val session = ServiceLocator.session
    // toList takes a snapshot, so only the children running at this moment are joined. Jobs
    // started after the snapshot are not awaited.
    session.backgroundScope.coroutineContext.job.children.toList().joinAll()
    session.signOut()
}

/** The last reset token the stub server printed for [identifier]. */
fun printedResetToken(identifier: String): String =
    File(System.getProperty("oriko.server.log")!!).readLines()
        .last { it.startsWith("password-reset-token $identifier ") }.substringAfterLast(' ')
