package com.ixronex.oriko.auth

import com.ixronex.oriko.network.dto.AuthResponseDto
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the backup in sync with the new password.
 *
 *  - Identity key still local: re-bind the backup under the new password.
 *    Best-effort: a backup failure is swallowed.
 *  - No local identity key: ask for the recovery code instead.
 */
internal suspend fun CoroutineScope.confirmPasswordResetBackup(
    session: Session,
    newPassword: String,
    response: AuthResponseDto,
) {
    // A lookup that throws counts the same as no key pair and also leads to the recovery-code
    // prompt.
    val localPair = runCatching {
        session.identityKeyStore.existingKeyPair(response.user.id)
    }.getOrNull()
    if (localPair == null) {
        // No local key pair: prompt for the recovery code.
        session._pendingPrompt.value = Session.PendingPrompt.RestoreRecoveryCode(newPassword)
        return
    }
    // Runs in the caller's coroutine. A failure is dropped and no prompt is set.
    runCatching { session.identityBootstrap.createBackup(newPassword, localPair.secretKey) }
}
