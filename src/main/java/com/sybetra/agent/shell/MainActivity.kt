/*
 * Runs the web app in a full-screen WebView and wires native services around it. onCreate builds
 * the view tree (the WebView plus two overlay buttons), creates the runner, connecture and lock
 * helpers, installs the bridge, and then loads either a deep-link path or the start page. Page
 * requests go from the injected PAGE_SCRIPT to the qdpBridge listener and on to the native
 * handlers; answers come back through reply as window messages. The file chooser shares
 * fileCallback and cameraUri with onActivityResult, so each chooser is answered before the next
 * one replaces it. Lifecycle callbacks are forwarded to the helpers, and onDestroy tears them down
 * after cancelling the coroutine scope.
 */
package com.sybetra.agent.shell

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout

import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.File

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Hosts the web app in a WebView, with a native bridge for the page, file
 * picker and camera, JS dialogs, notifications and deep links.
 */
class MainActivity : FragmentActivity() {

    companion object {
        /**
         * Intent extra holding a same-origin path; pathFrom falls back to it when the intent data
         * yields no app path.
         */
        const val EXTRA_PATH = "path"
        /**
         * Channel id registered in createNotificationChannel; notifications posted on it get high
         * importance.
         */
        const val CHANNEL_ID = "qdp_default"
        /**
         * Sent to the page in the ready announcement and in the ping reply.
         */
        const val VERSION = "android-0.4.0"

        /**
         * Matched in onActivityResult; results carrying any other request code are ignored there.
         */
        private const val REQ_FILE = 4401
        private const val REQ_NOTIFICATIONS = 4402

        fun origin(uri: Uri): String {
            val port = if (uri.port > 0) ":${uri.port}" else ""
            return "${uri.scheme?.lowercase()}://${uri.host?.lowercase()}$port"
        }

        // The page side of the bridge: answers ping itself and forwards the
        // other known actions to the native listener.
        val PAGE_SCRIPT = """
            (function () {
              if (window.__qdpBridgeInstalled) return;
              window.__qdpBridgeInstalled = true;
              window.qdpApp = { app: 'agent', platform: 'android', version: '${BuildConfig.VERSION_NAME}', build: ${BuildConfig.VERSION_CODE} };
              var VERSION = '$VERSION';
              var ACTIONS = ['ping', 'eligibility', 'start-recording', 'health-lists', 'marketplace-search', 'health-plans', 'health-photos', 'connecture-fill', 'leadconnect', 'app-lock'];
              function announce() { window.postMessage({ source: 'qdp-addon', type: 'qdp-addon:ready', version: VERSION }, location.origin); }
              window.addEventListener('message', function (event) {
                if (event.source !== window || event.origin !== location.origin) return;
                var m = event.data;
                if (!m || m.source !== 'qdp-page' || m.type !== 'qdp-addon:request' || typeof m.id !== 'string') return;
                function reply(body) { window.postMessage(Object.assign({ source: 'qdp-addon', type: 'qdp-addon:response', id: m.id }, body), location.origin); }
                if (ACTIONS.indexOf(m.action) < 0) return reply({ ok: false, error: 'unknown_action' });
                if (m.action === 'ping') return reply({ ok: true, data: { version: VERSION, capabilities: ['app-lock', 'push', 'health-lists', 'marketplace-search', 'health-plans', 'health-photos', 'connecture-fill', 'leadconnect'] } });
                qdpBridge.postMessage(JSON.stringify({ id: m.id, action: m.action, payload: m.payload || null }));
              });
              announce();
              document.addEventListener('DOMContentLoaded', announce);
            })();
        """.trimIndent()
    }

    /**
     * Main-thread coroutine scope for bridge actions; cancelling it in onDestroy stops replies
     * that are still pending.
     */
    private val scope = MainScope()
    private lateinit var web: WebView
    private lateinit var root: FrameLayout
    private lateinit var demoButton: Button
    private lateinit var demoBar: Button
    private lateinit var runner: HealthSherpaRunner
    private lateinit var connecture: ConnectureRunner
    private lateinit var lock: AppLock

    /**
     * Base of the web app; the start URL, deep links and the bridge origin all derive from this
     * host.
     */
    private val qdpUri = Uri.parse("https://app.agentportal.example")
    private val qdpOrigin = origin(qdpUri)

    /**
     * Callback of the open file chooser; it is cleared before being answered so each callback is
     * answered once.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI the camera was told to write to; cameraIntent sets it and onActivityResult reads
     * and clears it.
     */
    private var cameraUri: Uri? = null
    /**
     * Deep-link path captured in onCreate and consumed once by startUrl.
     */
    private var pendingPath: String? = null
    /**
     * Kept in memory only, so a recreated activity may check again; the permission check still
     * stops a granted permission from being requested.
     */
    private var askedForNotifications = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#0B1220")) }
        setContentView(root)

        web = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Color.parseColor("#0B1220"))
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = true
                // file: and content: URLs are disabled in the WebView, so pictures reach the page
                // only through the file chooser.
                allowFileAccess = false
                allowContentAccess = false
            }
            webViewClient = QdpClient()
            webChromeClient = Dialogs()
            // Downloads are handed to whatever app can open them.
            setDownloadListener { url, _, _, _, _ ->
                openOutside(Uri.parse(url))
            }
        }
        root.addView(web)

        // The way out of the Amazon Cognito sign-in pages; shown only there.
        demoButton = Button(this).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#15803D"))
            textSize = 17f
            visibility = View.GONE
        }
        // Pixel sizes below are dp values times screen density; for example 52 dp at density 2.75
        // gives 143 px.
        val dp = demoButton.resources.displayMetrics.density
        demoButton.layoutParams = FrameLayout.LayoutParams(
            (240 * dp).toInt(), (52 * dp).toInt(), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
        ).apply { bottomMargin = (24 * dp).toInt() }
        demoButton.setOnClickListener { web.loadUrl("https://app.agentportal.example/demo") }
        root.addView(demoButton)

        // Bar across the top that leads back to the app's start page.
        demoBar = Button(this).apply {
            text = "Demo with made-up people  ·  Back to sign-in"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#166534"))
            textSize = 14f
            isAllCaps = false
            visibility = View.GONE
        }
        demoBar.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (40 * dp).toInt(), Gravity.TOP,
        )
        demoBar.setOnClickListener { web.loadUrl("https://app.agentportal.example") }
        root.addView(demoBar)

        // The app session lives in WebView cookies, which onPause flushes.
        CookieManager.getInstance().setAcceptCookie(true)
        // The helpers must exist before installBridge, because its listener and onBackPressed call
        // them.
        runner = HealthSherpaRunner(this, root)
        connecture = ConnectureRunner(this, root)
        lock = AppLock(this, root)
        createNotificationChannel()
        installBridge()

        pendingPath = pathFrom(intent)
        // A restored activity reloads its saved WebView history instead of the start page;
        // startUrl is not called then, so pendingPath stays unused.
        if (savedInstanceState == null) web.loadUrl(startUrl()) else web.restoreState(savedInstanceState)
    }

    // Injects the page script and listens for its requests, both limited to
    // the app's origin. Without WebView support for this, tell the user
    // rather than silently doing nothing on a button press.
    @SuppressLint("RequiresFeature")
    private fun installBridge() {
        // Both features are required: one injects PAGE_SCRIPT before page scripts run, the other
        // exposes qdpBridge to it.
        val supported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        if (!supported) {
            AlertDialog.Builder(this)
                .setMessage("Update Android System WebView (Play Store) to use the HealthSherpa buttons in Agent Portal.")
                .setPositiveButton("OK", null)
                .show()
            return
        }
        // The same one-origin rule set limits both the injected script and the listener.
        val rules = setOf(qdpOrigin)
        WebViewCompat.addDocumentStartJavaScript(web, PAGE_SCRIPT, rules)
        WebViewCompat.addWebMessageListener(web, "qdpBridge", rules) { _, message, sourceOrigin, isMainFrame, _ ->
            if (!isMainFrame || origin(sourceOrigin) != qdpOrigin) return@addWebMessageListener
            val request = try {
                JSONObject(message.data ?: return@addWebMessageListener)
            } catch (_: Exception) {
                return@addWebMessageListener // malformed requests get no reply
            }
            // optString returns an empty string for a missing key, so the next check drops
            // requests without an id or an action.
            val id = request.optString("id")
            val action = request.optString("action")
            if (id.isEmpty() || action.isEmpty()) return@addWebMessageListener
            // A missing or non-object payload becomes an empty object, so the handlers never
            // receive null.
            val payload = request.optJSONObject("payload") ?: JSONObject()
            if (action == "app-lock") {
                // The shell applies the lock setting and reports back the
                // effective state.
                if (payload.has("enabled")) lock.enabled = payload.optBoolean("enabled", true)
                // app-lock is answered at once; if enabled is absent, the page just learns the
                // current state.
                reply(id, JSONObject().put("ok", true).put("data", JSONObject().put("enabled", lock.enabled)))
            } else {
                // Other actions suspend in the helpers, and each reply is posted when its helper
                // returns. Replies can therefore arrive out of order, and the page matches them by
                // id.
                scope.launch {
                    reply(id, if (action == "connecture-fill") connecture.fill(payload) else runner.run(action, payload))
                }
            }
        }
    }

    /**
     * Wraps a helper result in the envelope the page listens for. Result keys are copied over it,
     * so {ok:true,data:{…}} becomes {source,type,id,ok,data}, and a result key with the same name
     * replaces an envelope field. The JSON text is pasted into the script as an object literal and
     * posted to the page's own origin.
     */
    internal fun reply(id: String, result: JSONObject) {
        val envelope = JSONObject()
            .put("source", "qdp-addon")
            .put("type", "qdp-addon:response")
            .put("id", id)
        result.keys().forEach { envelope.put(it, result.get(it)) }
        web.evaluateJavascript("window.postMessage($envelope, location.origin);", null)
    }

    // One-shot capture target in the cache; scans older than an hour are
    // cleared first.
    private fun cameraIntent(): Intent {
        val dir = File(cacheDir, "scans").apply { mkdirs() }
        // 3600_000 ms is one hour; each camera-capable chooser deletes scans not modified within
        // that time.
        dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 3600_000 }?.forEach { it.delete() }
        // An empty file with a unique name, which the camera fills on success.
        val file = File.createTempFile("scan-", ".jpg", dir)
        // The authority has to match a FileProvider registered as packageName plus .files.
        val uri = FileProvider.getUriForFile(this, "${packageName}.files", file)
        cameraUri = uri
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_FILE) return
        // With no pending chooser there is nothing to answer.
        val callback = fileCallback ?: return
        // Cleared before answering, so a later chooser cannot be handed this result.
        fileCallback = null
        // parseResult yields null on cancel, and also when the returned intent has no URI, which
        // is the normal case for a camera capture.
        var results = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
        // The camera writes to cameraUri and returns no data; hand that shot
        // to the page if it was actually written.
        if (results == null && cameraUri != null && resultCode == RESULT_OK && data?.data == null) {
            val dir = File(cacheDir, "scans")
            // The shot counts only if a non-empty file in scans has the name the camera URI ends
            // with; an empty temp file means nothing was written, and the page gets null.
            val shot = dir.listFiles()?.firstOrNull { it.length() > 0L && cameraUri.toString().endsWith(it.name) }
            if (shot != null) results = arrayOf(cameraUri!!)
        }
        // Reset in every case, so a later picker result is not mistaken for a camera shot.
        cameraUri = null
        // Passing null tells the WebView the chooser was cancelled.
        callback.onReceiveValue(results)
    }

    /**
     * Takes the encoded path and query from an https intent URI on an app host, or else the
     * EXTRA_PATH string. It returns the result only if it is a rooted path. For example, path
     * /cases with query id=7 gives /cases?id=7; //host, a backslash or a newline gives null.
     */
    private fun pathFrom(intent: Intent?): String? {
        val data = intent?.data
        var path = if (data != null && data.scheme == "https" && isQdpHost(data.host)) {
            (data.encodedPath ?: "/") + (data.encodedQuery?.let { "?$it" } ?: "")
        } else {
            null
        }
        // The extra is used only when the intent data gave no path.
        if (path == null) path = intent?.getStringExtra(EXTRA_PATH)
        // Only ever same-origin paths: no scheme, no protocol-relative tricks.
        if (path == null || !path.startsWith("/") || path.startsWith("//") || path.contains("\\") || path.contains("\n")) return null
        return path
    }

    /**
     * Consumes pendingPath once and appends it to the base URL; with no path, the base URL itself
     * is loaded.
     */
    private fun startUrl(): String {
        val path = pendingPath
        pendingPath = null
        return path?.let { "https://app.agentportal.example" + it } ?: "https://app.agentportal.example"
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest deep link.
        setIntent(intent)
        // A missing or rejected path leaves the current page as it is.
        pathFrom(intent)?.let { web.loadUrl("https://app.agentportal.example" + it) }
    }

    private fun createNotificationChannel() {
        // Runs on every onCreate; re-creating an existing channel does not reset settings the user
        // changed on it.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.channel_default), NotificationManager.IMPORTANCE_HIGH),
        )
    }

    // Asked once, when an app page has finished loading; the OS remembers
    // the answer after that.
    private fun askForNotificationsOnce() {
        // Below API 33 posting notifications needs no runtime permission, so nothing is asked.
        if (askedForNotifications || Build.VERSION.SDK_INT < 33) return
        // Set before the check, so later page loads in this activity skip it whatever the answer.
        askedForNotifications = true
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
        }
    }

    // Shows the demo button on Cognito pages and the top bar on matching app
    // pages, moving the page down below the bar while it is shown.
    private fun updateDemoButton(url: String) {
        val uri = Uri.parse(url)
        val host = uri.host?.lowercase() ?: ""
        // Needs the exact app host and a path that starts with /demo, which also matches longer
        // paths beginning with those letters.
        val onDemo = host == qdpUri.host?.lowercase() && uri.path?.startsWith("/demo") == true
        demoButton.text = "Try the demo"
        // Shown for any host ending in the sign-in domain, and hidden on every other page.
        demoButton.visibility = if (host.endsWith("amazoncognito.com")) View.VISIBLE else View.GONE
        demoBar.visibility = if (onDemo) View.VISIBLE else View.GONE
        (web.layoutParams as FrameLayout.LayoutParams).topMargin =
            if (onDemo) (40 * resources.displayMetrics.density).toInt() else 0
        // The new top margin only takes effect after a fresh layout pass.
        web.requestLayout()
    }

    /**
     * Case-insensitive check. It accepts the app host itself and any subdomain of the two listed
     * domains. Because each suffix starts with a dot, a host that merely ends in the same letters
     * is rejected. A null host is rejected too.
     */
    private fun isQdpHost(host: String?): Boolean {
        val h = host?.lowercase() ?: return false
        return h == qdpUri.host?.lowercase() ||
            h.endsWith(".amazoncognito.com") || h.endsWith(".agentportal.example")
    }

    /**
     * Used for downloads and off-site links; a failure is swallowed, and the caller still reports
     * the navigation as handled.
     */
    private fun openOutside(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            // Nothing installed can open it — the page's click simply doesn't happen.
        }
    }

    // Back closes the topmost overlay first, then goes back in the page, and
    // on the first page leaves the app.
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Order matters: the connecture overlay, then the runner's sign-in, then WebView history,
        // and only then the default, which closes the activity.
        when {
            connecture.showing -> connecture.hide()
            runner.signInShowing -> runner.hideSignIn()
            web.canGoBack() -> web.goBack()
            else -> super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with restoreState in onCreate, so rotation keeps the page history.
        web.saveState(outState)
    }

    override fun onStart() {
        super.onStart()
        // The lock helper sees each foreground and background change.
        lock.onStart()
    }

    override fun onStop() {
        // The lock is told before the platform stop work runs.
        lock.onStop()
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
        // Writes cookies to storage, so the session survives the process being killed in the
        // background.
        CookieManager.getInstance().flush()
        connecture.flushCookies()
    }

    override fun onDestroy() {
        // The scope is cancelled first, so no pending bridge reply calls evaluateJavascript on a
        // destroyed WebView.
        scope.cancel()
        runner.destroy()
        connecture.destroy()
        web.destroy()
        super.onDestroy()
    }

    private inner class Dialogs : WebChromeClient() {
        // <input type=file>: image-capable requests also get a camera
        // option, or go straight to the camera when capture is asked for.
        override fun onShowFileChooser(
            view: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams,
        ): Boolean {
            fileCallback?.onReceiveValue(null) // one in flight at a time; a leftover gets a clean cancel
            fileCallback = callback
            val cameraAllowed = params.acceptTypes.isEmpty() || params.acceptTypes.any {
                it.isBlank() || it.startsWith("image") || it == "*/*"
            }
            val camera = if (cameraAllowed) cameraIntent() else null
            // With capture requested and the camera allowed, the camera opens directly and no
            // chooser is shown.
            val intent = if (params.isCaptureEnabled && camera != null) {
                camera
            } else {
                Intent.createChooser(params.createIntent(), "Choose a file").apply {
                    // Offer the camera alongside the picker.
                    if (camera != null) putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
                }
            }
            return try {
                // The result arrives in onActivityResult under REQ_FILE.
                startActivityForResult(intent, REQ_FILE)
                true
            } catch (_: ActivityNotFoundException) {
                // Nothing can handle the intent, so the callback is answered with null right away.
                fileCallback = null
                callback.onReceiveValue(null)
                false
            }
        }

        // JS dialogs as native alerts. Cancel = the page hears false.
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            // Returning true means the dialog is handled here. The JsResult is confirmed on both
            // OK and dismissal, so the page is never left waiting.
            AlertDialog.Builder(this@MainActivity).setMessage(message)
                .setPositiveButton("OK") { _, _ -> result.confirm() }
                .setOnCancelListener { result.confirm() }
                .show()
            return true
        }

        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            // OK gives the page true; Cancel and dismissal both give false.
            AlertDialog.Builder(this@MainActivity).setMessage(message)
                .setPositiveButton("OK") { _, _ -> result.confirm() }
                .setNegativeButton("Cancel") { _, _ -> result.cancel() }
                .setOnCancelListener { result.cancel() }
                .show()
            return true
        }
    }

    private inner class QdpClient : WebViewClient() {
        /**
         * Returning false lets the WebView load the URL itself; returning true means it was opened
         * outside or blocked.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            val scheme = uri.scheme?.lowercase() ?: ""
            // blob:, data: and about: stay in the WebView.
            if (scheme == "blob" || scheme == "data" || scheme == "about") return false
            // Only https stays inside for app hosts; an http link to the same host falls through
            // to openOutside.
            if (scheme == "https" && isQdpHost(uri.host)) return false
            when (scheme) {
                "tel", "mailto", "sms" -> {
                    // Sub-frame loads without a gesture are handed back to the WebView; otherwise
                    // the system handler for the scheme is started.
                    if (!request.isForMainFrame && !request.hasGesture()) return false
                    openOutside(uri)
                }
                "http", "https" -> {
                    // Sub-frame loads without a user gesture stay in the
                    // WebView; everything else opens outside the app.
                    if (!request.isForMainFrame && !request.hasGesture()) return false
                    openOutside(uri)
                }
                else -> return true // other schemes are blocked
            }
            // Each handled branch reaches this line and keeps the WebView from loading the URL.
            return true
        }

        /**
         * Runs again in onPageFinished, so the overlays follow each navigation, including
         * redirects.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = updateDemoButton(url)

        override fun onPageFinished(view: WebView, url: String) {
            updateDemoButton(url)
            // Pages outside the app hosts get neither the permission prompt nor the push token.
            if (!isQdpHost(Uri.parse(url).host)) return
            askForNotificationsOnce()
            // Hand the push token to the page.
            PushTokens.current(this@MainActivity)?.let { token ->
                view.evaluateJavascript(PushTokens.registrationScript(token), null)
            }
        }

        // A failed main-frame auth call on an app host sends the user back
        // to the start page.
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // Only main-frame responses with status 400 or above from an app host count.
            if (!request.isForMainFrame || errorResponse.statusCode < 400 || !isQdpHost(request.url.host)) return
            // A failing response under any other path is left for the page to show.
            if (request.url.path?.startsWith("/api/auth/") != true) return
            // Loading the start page again lets the app restart its sign-in flow.
            view.loadUrl("https://app.agentportal.example")
        }
    }
}
