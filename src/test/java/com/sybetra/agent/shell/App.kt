package com.sybetra.agent.shell

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.sybetra.agent.shell.stubs.WebViewProviderStandIn
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import java.time.Duration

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
    get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout

val MainActivity.web: WebView
    get() = root.getChildAt(0) as WebView

/** The views over the page's root, the WebView first, in their drawing order. */
val MainActivity.overlays: List<View>
    get() = (0 until root.childCount).map { root.getChildAt(it) }

/** HealthSherpaRunner's window: its Done button above its WebView. */
val MainActivity.healthSherpaWindow: LinearLayout
    get() = overlays.first { it is LinearLayout } as LinearLayout

/** The page on the app's origin posts a bridge request; true when the page could post it. */
fun MainActivity.request(json: String, origin: String = APP, mainFrame: Boolean = true): Boolean =
    WebViewProviderStandIn.post(web, "qdpBridge", json, origin, mainFrame).also { idle() }

/** What the activity last evaluated in the app's page. */
val MainActivity.lastScript: String?
    get() = shadowOf(web).lastEvaluatedJavascript

/** Lets the main looper run through the given seconds of the app's waits. */
fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** The page's answer to the bridge request id, as the page would read it. */
fun MainActivity.reply(id: String): JSONObject? {
    val script = lastScript ?: return null
    val body = JSONObject(script.removePrefix("window.postMessage(").removeSuffix(", location.origin);"))
    if (body.optString("id") != id) return null
    listOf("source", "type", "id").forEach { body.remove(it) }
    return body
}

/** The page on the app's origin asks for action with payload; the answer, when there is one already. */
fun MainActivity.ask(id: String, action: String, payload: String): JSONObject? {
    request("""{"id":"$id","action":"$action","payload":$payload}""")
    return reply(id)
}

/** The page at url (the last loaded one when null) finishes loading, as the browser reports it. */
fun WebView.finish(url: String? = null) {
    if (url != null) loadUrl(url)
    Shadow.extract<WebViewProviderStandIn.View>(this).finishLoading()
    idle()
}

/** The page answers the runner's last call with result, under the command id it was given. */
fun WebView.answer(result: String, origin: String) {
    val id = Regex("id: \"([^\"]+)\"").findAll(shadowOf(this).lastEvaluatedJavascript).last().groupValues[1]
    WebViewProviderStandIn.post(this, "qdpResult", """{"id":"$id","result":$result}""", origin, true)
    idle()
}

/** Runs the main looper until done holds: for waits on the app's background threads. */
fun idleUntil(done: () -> Boolean) {
    repeat(500) {
        idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Every script the app evaluated in this WebView, in order. */
val WebView.evaluated: List<String>
    get() = Shadow.extract<WebViewProviderStandIn.View>(this).evaluated()

/** The page answers the last evaluated script with value, as evaluateJavascript hands it back. */
fun WebView.evaluatedAs(value: String) {
    shadowOf(this).lastEvaluatedJavascriptCallback.onReceiveValue(value)
    idle()
}
