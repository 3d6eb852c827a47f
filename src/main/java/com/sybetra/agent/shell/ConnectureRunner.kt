package com.sybetra.agent.shell

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads Connecture in a full-screen WebView shown over the native control
 * surface and fills the prospect form with a remotely supplied script. The
 * agent closes the window with Done.
 */
class ConnectureRunner(
  private val activity: Activity,
  private val root: FrameLayout
) {
  // WebView profile name for the Connecture session.
  private companion object {
    const val PROFILE = "connecture"
  }

  private val defaultLaunch = "https://rc.healthmarkets.com/_layouts/15/SsoPages/ConnectureSso.aspx"

  private var web: WebView? = null
  /* The full-screen holder that carries the Done button and the WebView.
   * It is created once and then shown or hidden.
   */
  private var holder: LinearLayout? = null
  /* The CookieManager of the "connecture" profile, when the profile API is
   * available, so flush() runs on the store the WebView writes.
   */
  private var profileCookies: CookieManager? = null
  private var generation = 0
  /* True while the full-screen Connecture window is showing. */
  var showing: Boolean = false
    private set

  private fun ensureWeb(): WebView {
    web?.let { return it }

    val w = WebView(activity)
    /* Profile isolation: the Connecture session lives in its own store, away
     * from the default profile, where the profile API is supported.
     */
    try {
      if (WebViewFeature.isFeatureSupported(
          WebViewFeature.MULTI_PROFILE
        )) {
        ProfileStore.getInstance().getOrCreateProfile(PROFILE)
        WebViewCompat.setProfile(w, PROFILE)
        profileCookies =
          ProfileStore.getInstance().getProfile(PROFILE)?.cookieManager
      }
    } catch (_: Exception) {
      /* Profile API unavailable: the WebView shares the default profile. */
    }
    with(w.settings) {
      javaScriptEnabled = true
      domStorageEnabled = true
      allowFileAccess = false
    }
    (profileCookies ?: CookieManager.getInstance())
      .setAcceptThirdPartyCookies(w, true)

    w.webViewClient = object : WebViewClient() {
      /* Only https and about: navigations are loaded in the WebView. */
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return request.url.scheme?.lowercase(Locale.ROOT) !in setOf("https", "about")
      }
    }

    /* The full-screen window: a Done button above the WebView, added over
     * the native surface. The WebView lives inside [holder] below the button.
     */
    val frame = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.WHITE)
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
      )
      visibility = View.GONE
    }
    val done = Button(activity).apply {
      text = "Done"
      setOnClickListener { hide() }
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply { gravity = Gravity.END }
    }
    frame.addView(done)
    frame.addView(
      w, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
      )
    )
    root.addView(frame)
    holder = frame
    web = w
    return w
  }

  private fun show() {
    showing = true
    holder?.visibility = View.VISIBLE
    holder?.bringToFront()
  }

  /* Hides the full-screen window. Called when the agent taps Done. */
  fun hide() {
    showing = false
    /* Bump BEFORE hiding. fill()'s loop stops on the generation check, so an
     * in-flight fill stops once the agent closed the window.
     */
    generation++
    holder?.visibility = View.GONE
    /* about:blank also cancels any in-flight navigation. */
    web?.loadUrl("about:blank")
  }

  /* Forces the Connecture session cookies to disk. */
  fun flushCookies() {
    (profileCookies ?: CookieManager.getInstance()).flush()
  }

  /* Tears the window down for good: removes the holder from the hierarchy,
   * destroys the WebView, and clears both references.
   */
  fun destroy() {
    generation++
    holder?.let { root.removeView(it) }
    web?.destroy()
    holder = null
    web = null
  }

  // The only fields we hand to the page.
  private val keys = listOf(
    "zip", "first", "last", "dob", "email", "phone", "address", "city", "state", "parta", "partb"
  )

  private fun cleanFields(raw: JSONObject?): JSONObject? {
    val out = JSONObject()
    for (k in keys) {
      val v = raw?.opt(k) as? String ?: continue
      val clean = v.replace("\\s+".toRegex(), " ").trim().take(120)
      if (clean.isNotEmpty()) out.put(k, clean)
    }
    return if (out.length() > 0) out else null
  }

  /* True only for a Connecture / healthmarkets host over https without
   * user info in the URL.
   */
  private fun hostAllowed(url: String?): Boolean {
    if (url == null) {
      return false
    }
    val parsed: Uri = try { Uri.parse(url) } catch (_: Exception) { return false }
    val host = parsed.host?.lowercase(Locale.ROOT) ?: return false
    return parsed.scheme == "https" &&
      parsed.userInfo == null &&
      (isDomainOrSubdomain(host, "healthmarkets.com") || isConnectureHost(host))
  }

  private fun isDomainOrSubdomain(host: String, domain: String): Boolean =
    host == domain || host.endsWith(".$domain")

  /* A host whose registered name is "connecture", e.g. connecture.<tld> or a
   * subdomain of it.
   */
  private fun isConnectureHost(host: String): Boolean {
    val labels = host.trimEnd('.').split('.')
    return labels.size >= 2 && labels[labels.size - 2] == "connecture"
  }

  /**
   * Opens the Connecture window and fills the form. A launch url that is not
   * an allowed https Connecture page is replaced by the default launch page.
   */
  suspend fun fill(payload: JSONObject): JSONObject {
    val cleaned = cleanFields(payload.optJSONObject("fields")) ?: return error("missing_details")

    val rawUrl = payload.optString("url")
    val url =
      if (rawUrl.isNotEmpty() && hostAllowed(rawUrl)) rawUrl
      else defaultLaunch
    val runAt = ++generation

    val w = ensureWeb()
    show()
    w.loadUrl(url)

    val fillJs = RemoteSteps.get(activity, RemoteSteps.CONNECTURE)
      ?: return error("failed")
    /* The helpers are defined only once per page, so re-injecting them
     * with every call is harmless.
     */
    val helpers = "if (typeof QdpConnectureFill === 'undefined') {\n$fillJs\n}\n;"

    // Poll for up to six minutes.
    val deadline = System.currentTimeMillis() + 360_000
    while (System.currentTimeMillis() < deadline && generation == runAt && web != null) {
      delay(1500)
      /* Close, destroy, or a NEW fill started: stop before this loop can
       * touch the page again.
       */
      if (generation != runAt) break
      if (!hostAllowed(w.url)) continue

      val score = evalRaw(w, "${helpers}QdpConnectureFill.formScore()")?.trim()?.toDoubleOrNull() ?: continue
      if (!(score >= 4)) continue

      delay(1200)
      if (generation != runAt) break
      val out = evalRaw(w, "${helpers}QdpConnectureFill.run($cleaned)") ?: continue
      val parsed = try {
        JSONObject(out)
      } catch (_: Exception) {
        continue
      }
      return JSONObject()
        .put("ok", true)
        .put(
          "data",
          JSONObject()
            .put("filled", parsed.optJSONArray("filled") ?: JSONArray())
            .put("missing", parsed.optJSONArray("missing") ?: JSONArray())
        )
    }
    // The window was closed or handed to a new fill: report that, not a form miss.
    return error(
      if (generation != runAt || web == null) "window_closed" else "form_not_found"
    )
  }

  private suspend fun evalRaw(w: WebView, js: String): String? {
    val d = CompletableDeferred<String>()
    w.evaluateJavascript(js) { d.complete(it) }
    val out = withTimeoutOrNull(20_000) { d.await() }
    return if (out == null || out == "null" || out.isBlank()) null else out
  }

  private fun error(code: String): JSONObject =
    JSONObject().put("ok", false).put("error", code)
}
