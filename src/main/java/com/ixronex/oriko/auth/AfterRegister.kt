/*
 * After a successful registration, sets up the user's identity from the server response and
 * password, then asks the session for a recovery code to reveal.
 */
package com.ixronex.oriko.auth

import com.ixronex.oriko.network.dto.AuthResponseDto
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.afterRegister(
    session: Session,
    response: AuthResponseDto,
    password: String,
) {
    session.bootstrapIdentity(response.user, password)

    // Show the recovery code if one was created.
    val code = session.createRecoveryCodeIfNeeded(response.user.id)
    if (code != null) {
        // Nothing is queued when no code comes back, so any earlier pending prompt stays as it
        // was.
        session._pendingPrompt.value = Session.PendingPrompt.RevealRecoveryCode(code)
    }
}
