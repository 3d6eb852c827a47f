package com.sybetra.agent.shell

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The app's FCM service: keeps the device's token for the web app, and shows
 * messages that arrive while the app runs as notifications that open their path.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) = PushTokens.save(this, token)

    override fun onMessageReceived(message: RemoteMessage) {
        val id = System.currentTimeMillis().toInt()
        val open = Intent(this, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_PATH, message.data["path"])
        val tap = PendingIntent.getActivity(
            this, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, MainActivity.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_qdp)
            .setContentTitle(message.notification?.title)
            .setContentText(message.notification?.body)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        getSystemService(NotificationManager::class.java).notify(id, notification)
    }
}
