package com.sybetra.agent.shell

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import com.sybetra.agent.shell.stubs.WebViewProviderStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// The host's part in tests: MainActivity launched as Android launches it, and the page's
// side of the bridge played through the WebView provider's stand-in.

const val APP = "https://app.agentportal.example"

fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    val start = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, start).setup()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

val MainActivity.root: FrameLayout
    get() = findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout

val MainActivity.web: WebView
    get() = root.getChildAt(0) as WebView

/** The page on the app's origin posts a bridge request; true when the page could post it. */
fun MainActivity.request(json: String, origin: String = APP, mainFrame: Boolean = true): Boolean =
    WebViewProviderStandIn.post(web, "qdpBridge", json, origin, mainFrame).also { idle() }

/** What the activity last evaluated in the app's page. */
val MainActivity.lastScript: String?
    get() = shadowOf(web).lastEvaluatedJavascript
