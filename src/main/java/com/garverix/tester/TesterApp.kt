package com.garverix.tester

import android.app.Application
import com.garverix.tester.data.Api
import com.garverix.tester.data.Session
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

class TesterApp : Application() {
    val session by lazy { Session(this) }
    val api by lazy { Api(session, contentResolver) }

    /**
     * Hands this device's FCM token to the server. Without Google Play services or a Firebase
     * set-up there is no token, and sign-in goes on without one.
     */
    suspend fun registerPushToken() {
        runCatching { api.registerPushToken(FirebaseMessaging.getInstance().token.await()) }
    }
}
