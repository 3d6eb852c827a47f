/*
 * Checks the bridge between the app's page and the activity. The page script and the qdpBridge
 * listener are both limited to the app origin. Requests that come from another origin or a
 * subframe, are malformed, or have no id get no answer. Accepted requests are answered through
 * window.postMessage under their id. A last test checks that without WebView support a dialog is
 * shown and no script is installed.
 */
package com.sybetra.agent.shell

import android.app.AlertDialog
import android.content.DialogInterface
import com.sybetra.agent.shell.stubs.WebViewProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with its own launched
     * activity.
     */
    private val activity = launch().get()

    @Test
    fun pageScriptAndListenerOnTheAppOriginOnly() {
        val scripts = WebViewProviderStandIn.scripts(activity.web)
        assertEquals(listOf(MainActivity.PAGE_SCRIPT), scripts.map { it.code })
        assertEquals(setOf(APP), scripts[0].rules)
        assertEquals(setOf(APP), WebViewProviderStandIn.listenerRules(activity.web, "qdpBridge"))
    }

    @Test
    fun appLockRequestIsAppliedAndAnswered() {
        activity.request("""{"id":"r1","action":"app-lock","payload":{"enabled":false}}""")
        assertEquals(
            """window.postMessage({"source":"qdp-addon","type":"qdp-addon:response","id":"r1","ok":true,"data":{"enabled":false}}, location.origin);""",
            activity.lastScript,
        )
        // A new AppLock reads the kept setting, so enabled false proves the request was stored and
        // not only answered.
        assertFalse(AppLock(activity, activity.root).enabled)
    }

    @Test
    fun foreignSubframeMalformedOrIdlessRequestsGetNoAnswer() {
        val lockOff = """{"id":"r1","action":"app-lock","payload":{"enabled":false}}"""
        // Posting from a foreign origin is refused outright, so request returns false. The
        // subframe, broken-JSON and id-less cases do post, but the activity stays silent, which
        // lastScript being null confirms.
        assertFalse(activity.request(lockOff, origin = "https://evil.example"))
        activity.request(lockOff, mainFrame = false)
        activity.request("{not json")
        activity.request("""{"action":"app-lock","payload":{"enabled":false}}""")
        assertNull(activity.lastScript)
    }

    @Test
    fun otherActionsReachTheirRunnerAndAnswerUnderTheirId() {
        activity.request("""{"id":"e1","action":"eligibility","payload":{}}""")
        // An eligibility request with an empty payload is routed to its runner, and its failure
        // still comes back under e1.
        assertEquals(
            """window.postMessage({"source":"qdp-addon","type":"qdp-addon:response","id":"e1","ok":false,"error":"missing_details"}, location.origin);""",
            activity.lastScript,
        )
    }

    @Test
    fun withoutWebViewSupportADialogSaysSo() {
        // The flag is shared static state, so it is reset in finally, even if launch throws,
        // keeping later tests from seeing no support.
        WebViewProviderStandIn.Feature.supported = false
        val web = try { launch().get().web } finally { WebViewProviderStandIn.Feature.supported = true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(shadowOf(dialog).message.startsWith("Update Android System WebView"))
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertTrue(WebViewProviderStandIn.scripts(web).isEmpty())
    }
}
