/*
 * Checks the push path. A new token given to the messaging service is registered by the next page
 * load on the app origin. A received message becomes a notification on the app's channel, and
 * tapping it opens the message's path. The notification permission is asked once, after the first
 * app page.
 */
package com.sybetra.agent.shell

import android.Manifest
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * The service is built through Robolectric so it has a context for saving tokens and posting
     * notifications.
     */
    private val service = Robolectric.buildService(PushMessagingService::class.java).create().get()

    @Test
    fun newTokenIsRegisteredByTheNextAppPageLoad() {
        service.onNewToken("tok-1")
        val activity = launch().get()
        val client = shadowOf(activity.web).webViewClient
        // A page finished on another origin must not run the registration script.
        client.onPageFinished(activity.web, "https://example.org/")
        assertNull(activity.lastScript)
        client.onPageFinished(activity.web, "$APP/")
        assertEquals(PushTokens.registrationScript("tok-1"), activity.lastScript)
    }

    @Test
    fun messageShowsANotificationThatOpensItsPath() {
        val data = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.notification.title", "New message")
            putString("gcm.notification.body", "Jane wrote")
            // path is a plain data entry, read by the service into the notification's intent.
            putString("path", "/messages")
        }
        service.onMessageReceived(RemoteMessage(data))
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
        val notification = notifications[0]
        assertEquals(MainActivity.CHANNEL_ID, notification.channelId)
        assertEquals(R.drawable.ic_stat_qdp, notification.smallIcon.resId)
        assertEquals("New message", shadowOf(notification).contentTitle)
        assertEquals("Jane wrote", shadowOf(notification).contentText)
        val tap = shadowOf(notification.contentIntent).savedIntent
        // Launching with the notification's saved intent loads the path under the app origin.
        assertEquals("$APP/messages", shadowOf(launch(tap).get().web).lastLoadedUrl)
    }

    @Test
    fun notificationPermissionIsAskedOnceAfterTheFirstAppPage() {
        val activity = launch().get()
        // The channel exists as soon as the activity starts, before any permission request.
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel(MainActivity.CHANNEL_ID))
        assertNull(shadowOf(activity).lastRequestedPermission)
        val client = shadowOf(activity.web).webViewClient
        client.onPageFinished(activity.web, "$APP/")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        client.onPageFinished(activity.web, "$APP/clients")
        // assertSame shows that no second request was made, since the same record is still the
        // last one.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }
}
