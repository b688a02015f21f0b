package com.ixronex.oriko.auth

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Asks the signed-in app to sign out, with [message] to show why. */
data class ForceLogoutEvent(val message: String)

/** Carries [ForceLogoutEvent]s from where a session dies (the socket) to the app that signs out. */
object ForceLogoutBus {
    private val _events = MutableSharedFlow<ForceLogoutEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<ForceLogoutEvent> = _events.asSharedFlow()

    suspend fun emit(event: ForceLogoutEvent) = _events.emit(event)
}
