/*
 * Exercises MainActivity's page handling by calling its WebViewClient, WebChromeClient and
 * download listener directly with hand-built requests. Results are read back through Robolectric
 * shadows: the loaded URL, the intents started and the dialogs shown. The tests cover the start
 * paths accepted from deep links, shortcuts and new intents, and which links stay in the WebView,
 * open outside or are blocked. They also cover the return to the start page after a failed auth
 * call, back handling, the demo button and bar, the JS alert and confirm dialogs, and the file
 * chooser with its camera option.
 */
package com.sybetra.agent.shell

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.Button
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Start and links, navigation rules, demo entry points, JS dialogs and file uploads. */
@RunWith(RobolectricTestRunner::class)
class PageTest {
    private fun MainActivity.loaded() = shadowOf(web).lastLoadedUrl
    private val MainActivity.client get() = shadowOf(web).webViewClient
    private val MainActivity.chrome get() = shadowOf(web).webChromeClient

    /**
     * A fake link request in which only the URL, the main-frame flag and the gesture vary; it is
     * always a GET with no redirect and no headers.
     */
    private fun click(url: String, mainFrame: Boolean = true, gesture: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Returns the URI the activity handed to another app with ACTION_VIEW, or null if it started
     * nothing or something else. Robolectric's nextStartedActivity removes the intent it returns,
     * so each check sees only starts made since the last one.
     */
    private fun MainActivity.openedOutside(): Uri? =
        shadowOf(this).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.data

    @Test
    fun deepLinksShortcutsAndNewIntentsOpenSameOriginPaths() {
        val link = "$APP/clients/42?tab=notes"
        // A VIEW deep link on the app origin is loaded with its path and query kept.
        assertEquals(link, launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get().loaded())

        // Reads the shortcuts XML resource and collects the value of every extra tag, which is the
        // path each shortcut passes.
        val parser = RuntimeEnvironment.getApplication().resources.getXml(R.xml.shortcuts)
        val paths = mutableListOf<String>()
        while (parser.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == org.xmlpull.v1.XmlPullParser.START_TAG && parser.name == "extra") {
                paths += parser.getAttributeValue("http://schemas.android.com/apk/res/android", "value")
            }
        }
        assertEquals(listOf("/clients/new", "/messages", "/calls", "/calendar"), paths)
        for (path in paths) {
            val shortcut = Intent(Intent.ACTION_VIEW).setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
                .putExtra(MainActivity.EXTRA_PATH, path)
            assertEquals(APP + path, launch(shortcut).get().loaded())
        }

        // A protocol-relative URL, a full foreign URL and a path with no leading slash are all
        // rejected, and the app root loads instead.
        for (unsafe in listOf("//evil.example", "https://evil.example/x", "clients")) {
            assertEquals(APP, launch(Intent().putExtra(MainActivity.EXTRA_PATH, unsafe)).get().loaded())
        }

        val controller = launch()
        // A new intent on a running activity loads its path in place.
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_PATH, "/calls"))
        assertEquals("$APP/calls", controller.get().loaded())
        // With /calls in the WebView's history, the recreated activity loads /calls again instead
        // of the root.
        shadowOf(controller.get().web).pushEntryToHistory("$APP/calls")
        controller.recreate()
        assertEquals("$APP/calls", controller.get().loaded())
    }

    @Test
    fun linksStayInsideOpenOutsideOrAreBlocked() {
        val activity = launch().get()
        // Returning false leaves a same-origin link to the WebView and opens nothing outside.
        assertFalse(activity.client.shouldOverrideUrlLoading(activity.web, click("$APP/clients")))
        assertNull(activity.openedOutside())

        // Other origins and tel: links are handed to other apps with ACTION_VIEW and kept out of
        // the WebView.
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.web, click("https://example.org/page")))
        assertEquals(Uri.parse("https://example.org/page"), activity.openedOutside())
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.web, click("tel:+15550100")))
        assertEquals(Uri.parse("tel:+15550100"), activity.openedOutside())
        // A foreign URL in a subframe is let through without opening anything outside; only
        // main-frame navigation is sent out.
        assertFalse(activity.client.shouldOverrideUrlLoading(activity.web, click("https://example.org/ad", mainFrame = false)))
        assertNull(activity.openedOutside())

        // javascript: and intent: URLs are consumed, and nothing is opened for them.
        for (blocked in listOf("javascript:alert(1)", "intent://x#Intent;end")) {
            assertTrue(activity.client.shouldOverrideUrlLoading(activity.web, click(blocked)))
            assertNull(activity.openedOutside())
        }

        // A download is not handled in the WebView; its URL is opened outside with ACTION_VIEW.
        shadowOf(activity.web).downloadListener.onDownloadStart("$APP/files/a.pdf", "", "", "application/pdf", 1)
        assertEquals(Uri.parse("$APP/files/a.pdf"), activity.openedOutside())
    }

    @Test
    fun failedAuthCallReturnsToTheStartPage() {
        val activity = launch().get()
        val denied = WebResourceResponse("text/plain", "utf-8", 401, "Unauthorized", emptyMap(), null)
        activity.web.loadUrl("$APP/clients")
        // A 401 from an ordinary API call leaves the page where it is.
        activity.client.onReceivedHttpError(activity.web, click("$APP/api/clients"), denied)
        assertEquals("$APP/clients", activity.loaded())
        // The same status from the auth session call sends the WebView back to the app root.
        activity.client.onReceivedHttpError(activity.web, click("$APP/api/auth/session"), denied)
        assertEquals(APP, activity.loaded())
    }

    @Test
    fun backGoesBackInThePageElseLeaves() {
        val activity = launch().get()
        // With history, back goes back once in the page; without it, back finishes the activity.
        shadowOf(activity.web).setCanGoBack(true)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.web).setCanGoBack(false)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun demoButtonOnSignInAndBarOnDemoPages() {
        val activity = launch().get()
        // Root child 1 is the demo button and child 2 the demo bar, by their order over the page.
        val button = activity.root.getChildAt(1) as Button
        val bar = activity.root.getChildAt(2) as Button
        val margin = { (activity.web.layoutParams as FrameLayout.LayoutParams).topMargin }

        // When the sign-in page starts loading, the demo button shows; clicking it loads the demo
        // path.
        activity.client.onPageStarted(activity.web, "https://agents.auth.us-east-1.amazoncognito.com/login", null)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(View.GONE, bar.visibility)
        button.performClick()
        assertEquals("$APP/demo", activity.loaded())

        activity.client.onPageFinished(activity.web, "$APP/demo/clients")
        assertEquals(View.GONE, button.visibility)
        assertEquals(View.VISIBLE, bar.visibility)
        // While the bar shows, the WebView's top margin equals the bar's height so the bar sits
        // above the page; off demo pages the margin returns to 0.
        assertEquals(bar.layoutParams.height, margin())
        bar.performClick()
        assertEquals(APP, activity.loaded())

        activity.client.onPageFinished(activity.web, "$APP/clients")
        assertEquals(View.GONE, button.visibility)
        assertEquals(View.GONE, bar.visibility)
        assertEquals(0, margin())
    }

    @Test
    fun alertConfirmsAndConfirmsCancelCancels() {
        val activity = launch().get()
        var confirmed = false
        // The receiver records the JsResult's result once the dialog completes it; pressing OK
        // must leave that result true.
        activity.chrome.onJsAlert(activity.web, APP, "Saved", JsResult { confirmed = it.result })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(confirmed)

        val confirm = JsResult {}
        activity.chrome.onJsConfirm(activity.web, APP, "Delete?", confirm)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        // Cancel on the confirm dialog must cancel the JsResult, which the shadow records.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(shadowOf(confirm).wasCancelled())
    }

    /**
     * Chooser params for picking an image; capture decides whether the activity goes straight to
     * the camera.
     */
    private fun chooser(capture: Boolean) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun fileChooserOffersTheCameraAndHandsBackTheShot() {
        val activity = launch().get()
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }

        // Without capture, the activity starts a chooser around the picker that offers image
        // capture as its only extra intent.
        activity.chrome.onShowFileChooser(activity.web, callback, chooser(capture = false))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        @Suppress("DEPRECATION")
        val offered = picker.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).action }
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE), offered)
        // A cancelled pick still answers the callback once, with null.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<List<Uri>?>(null), answers)

        activity.chrome.onShowFileChooser(activity.web, callback, chooser(capture = true))
        // With capture, the camera intent starts directly, with an output URI under the app's
        // content authority in its scans folder.
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content://com.sybetra.agent.shell.files/scans/", output.toString().substringBeforeLast('/') + "/")
        // The test writes bytes to the file behind that URI in cacheDir/scans, as the camera
        // would.
        File(File(activity.cacheDir, "scans"), output.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent())
        // The second answer is the output URI itself, even though the returned Intent carries no
        // data.
        assertEquals(listOf(null, listOf(output)), answers)
    }
}
