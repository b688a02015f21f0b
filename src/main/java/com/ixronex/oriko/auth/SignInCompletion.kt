/*
 * Finishes sign-in by bootstrapping identity from the response's user and the password.
 */
package com.ixronex.oriko.auth

import com.ixronex.oriko.network.dto.AuthResponseDto

internal suspend fun Session.completeSignIn(response: AuthResponseDto, password: String) {
    bootstrapIdentity(response.user, password)
}
