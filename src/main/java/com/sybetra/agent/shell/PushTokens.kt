package com.sybetra.agent.shell

import android.content.Context
import org.json.JSONObject

/** Last FCM token, kept in the app's shared preferences. */
object PushTokens {
    private const val KEY = "fcmToken"

    fun save(context: Context, token: String) {
        context.getSharedPreferences("qdp", Context.MODE_PRIVATE).edit().putString(KEY, token).apply()
    }

    fun current(context: Context): String? =
        context.getSharedPreferences("qdp", Context.MODE_PRIVATE).getString(KEY, null)

    /**
     * Script the web page evaluates to register this device. Session-cookie POST,
     * fire-and-forget: errors are swallowed.
     */
    fun registrationScript(token: String): String =
        "fetch('/api/push/devices', { method: 'POST', credentials: 'include', " +
            "headers: { 'content-type': 'application/json' }, " +
            "body: JSON.stringify({ platform: 'android', token: ${JSONObject.quote(token)} }) }).catch(function () {});"
}
