// Stand-in for the Firebase Cloud Messaging client (com.google.firebase:firebase-messaging), whose
// servers can't be reached here: the members the app calls, with a registration token made on this
// machine. Nothing is delivered from outside; a host or test hands messages to the service itself.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** This device's registration token; listeners are called at once. */
    val token: TokenTask get() = TokenTask(localToken)

    class TokenTask(private val value: String) {
        fun addOnSuccessListener(listener: (String) -> Unit): TokenTask = apply { listener(value) }
        // The failure listener is dropped and never called, unlike the real Task, which calls it
        // when fetching the token fails.
        fun addOnFailureListener(listener: (Exception) -> Unit): TokenTask = this
    }

    companion object {
        private val localToken = "local-" + UUID.randomUUID()
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>)
