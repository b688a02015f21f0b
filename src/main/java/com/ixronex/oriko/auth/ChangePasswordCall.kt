package com.ixronex.oriko.auth

import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ChangePasswordRequestDto
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Changes the password server-side, then re-binds the identity backup under the new
 * password. The re-binding is best-effort: its failures are swallowed.
 */
internal suspend fun Session.changePasswordCall(
    succeeded: Ref.BooleanRef,
    currentPassword: String,
    newPassword: String,
) {
    apiCall {
        authApi.changePassword(
            ChangePasswordRequestDto(
                currentPassword = currentPassword,
                newPassword = newPassword,
            )
        )
    }
    // Set before the backup work starts, so callers see success even if the re-binding later fails
    // or never runs.
    succeeded.element = true

    // Re-bind the backup under the new password on the backgroundScope. Best-effort.
    val uid = currentUser?.id ?: return
    // Launched, not awaited: this function returns without waiting for the backup.
    backgroundScope.launch {
        // A throwing lookup and a missing key pair both end the job quietly.
        val pair = runCatching { identityKeyStore.existingKeyPair(uid) }.getOrNull()
            ?: return@launch
        runCatching { identityBootstrap.createBackup(newPassword, pair.secretKey) }
    }
}
