package com.sybetra.agent.shell

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, with Robolectric as the host that a phone's Android would be: launches
 * MainActivity from the manifest as the launcher does, or with a VIEW intent for the
 * link given as -Dlink=..., and prints what the WebView loaded and which overlays show.
 * Kept out of the default test run; README has the command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val link = System.getProperty("link").orEmpty()
        val intent = if (link.isEmpty()) {
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.packageName)
        }
        val component = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(component.name) as Class<MainActivity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        println("Loaded: " + shadowOf(activity.web).lastLoadedUrl)
        for (child in activity.overlays) {
            if (child === activity.web || child.visibility != View.VISIBLE || child.translationX != 0f) continue
            println("Overlay: " + ((child as? Button)?.text ?: if (child is FrameLayout) "App lock" else "Window with Done"))
        }
    }
}
