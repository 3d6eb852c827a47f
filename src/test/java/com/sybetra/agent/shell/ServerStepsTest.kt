/*
 * Tests the actions whose page steps come from stored files rather than bundled assets. store
 * writes a step into filesDir/addon-steps, as a past download would leave it, and the runner reads
 * it off the main thread, so waits use idleUntil. Each test plays the remote page: it finishes
 * loads, advances the looper clock through the runner's waits, and answers evaluated scripts
 * through either the evaluateJavascript callback or the qdpResult channel. The last test checks
 * that RemoteSteps.get returns a stored file only when it holds its marker, and only for a known
 * step name.
 */
package com.sybetra.agent.shell

import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * health-plans, health-photos, leadconnect and connecture-fill, from the page's request to its
 * reply. The server's step files can't be had here: each test stores the copy that the last good
 * download would have left.
 */
@RunWith(RobolectricTestRunner::class)
class ServerStepsTest {
    private val hs = "https://medicare.healthsherpa.com"
    private val planList = "$hs/agents/jane/contacts/77/plans"
    private val activity = launch().get()
    private val hsPage = activity.healthSherpaWindow.getChildAt(1) as WebView

    /**
     * Creates the folder when it is missing and overwrites any earlier copy of the step.
     */
    private fun store(name: String, code: String) =
        File(File(activity.filesDir, "addon-steps").apply { mkdirs() }, name).writeText(code)

    /**
     * Fails the test with a null-pointer error when the app page has no reply for the id yet.
     */
    private fun answer(id: String): JSONObject = activity.reply(id)!!

    /** The runner's page has loaded the agent's plan list, and the stored step is being read. */
    private fun onPlanList(step: String) {
        // Counting scripts before the load lets the wait look only at later ones, so an earlier
        // evaluation of the same step can't end it early.
        val before = hsPage.evaluated.size
        hsPage.finish()
        advance(2)
        idleUntil { hsPage.evaluated.drop(before).any { it.contains(step) } }
    }

    @Test
    fun healthPlansReadsThePlansAndReReadsAfterFilters() {
        // The stored step only has to define its marker object; the page's answers are given by
        // hand below.
        store(RemoteSteps.PLANS, "window.QdpHsPlans = {};")
        activity.ask("p1", "health-plans", """{"url":"$planList","filters":{"drugs":true,"providers":"yes"}}""")
        onPlanList("QdpHsPlans")
        assertTrue(shadowOf(hsPage).lastEvaluatedJavascript.endsWith("QdpHsPlans.read()"))
        hsPage.evaluatedAs("""{"plans":[{"planId":"A"},{"planId":"B"}]}""")
        // Only filters set to true are passed on: drugs true is kept and providers yes is dropped.
        assertTrue(shadowOf(hsPage).lastEvaluatedJavascript.endsWith("""QdpHsPlans.setFilters({"drugs":true})"""))
        hsPage.evaluatedAs("""{"changed":1}""")
        val filtered = """{"plans":[{"fullPlanId":"H1-1"},{"planId":"C"}]}"""
        // After the filter change, the filtered list is answered twice, each after a two-second
        // wait, before the reply carries it.
        repeat(2) {
            advance(2)
            hsPage.evaluatedAs(filtered)
        }
        assertEquals("""{"ok":true,"data":$filtered}""", answer("p1").toString())
        // When a run is done, the runner's WebView is left at about:blank.
        assertEquals("about:blank", shadowOf(hsPage).lastLoadedUrl)

        activity.ask("p2", "health-plans", """{"url":"$planList"}""")
        onPlanList("QdpHsPlans")
        // Sixty empty reads, one second apart, run out the runner's wait, and the request ends
        // with no_plans.
        repeat(60) {
            hsPage.evaluatedAs("""{"plans":[]}""")
            advance(1)
        }
        assertEquals("no_plans", answer("p2").getString("error"))
        assertEquals("about:blank", shadowOf(hsPage).lastLoadedUrl)
    }

    @Test
    fun healthPhotosPushesTheValidPhotosOneByOne() {
        store(RemoteSteps.PHOTOS, "window.QdpHsPhotos = {};")
        // Of the two 120-character entries, only the image one is pushed. The four-character png
        // is also left out, so length is checked as well as type.
        val jpeg = "A".repeat(120)
        val png = "B".repeat(120)
        activity.ask("f1", "health-photos", """{"url":"$planList","photos":[
            {"mime":"image/jpeg","base64":"$jpeg"},{"mime":"text/plain","base64":"$jpeg"},
            {"mime":"image/png","base64":"$png"},{"mime":"image/png","base64":"QUJD"}]}""")
        onPlanList("QdpHsPhotos")
        val pushed = hsPage.evaluated.filter { it.startsWith("window.__qdpPhotos.push") }
        // Slashes in the MIME type are escaped as \/ in the pushed JS literal.
        assertEquals(
            listOf("""window.__qdpPhotos.push({ mime: "image\/jpeg", base64: "$jpeg" });""",
                """window.__qdpPhotos.push({ mime: "image\/png", base64: "$png" });"""),
            pushed,
        )
        hsPage.answer("""{"ok":true,"sent":2,"itemized":1}""", hs)
        // requested counts the photos left after filtering, 2 here, not the 4 in the request.
        assertEquals("""{"ok":true,"data":{"sent":2,"requested":2,"itemized":1}}""", answer("f1").toString())

        activity.ask("f2", "health-photos", """{"url":"$planList","photos":[{"mime":"image/gif","base64":"QUJD"}]}""")
        // A request whose every photo is dropped fails at once with no_photos.
        assertEquals("no_photos", answer("f2").getString("error"))
    }

    /**
     * A lead page state with leads off and an empty banner, as the step's read would report it.
     */
    private val leadsOff = """{"found":true,"leads":{"on":false,"label":"Leads"},"liveTransfer":{"label":"Live Transfer"},"banner":""}"""

    private fun onLeadConnect() {
        // Every leadconnect request starts at the same fixed page, whatever the request carries.
        assertEquals("https://lc.healthmarkets.com/#/", shadowOf(hsPage).lastLoadedUrl)
        val before = hsPage.evaluated.size
        hsPage.finish()
        // The wait ends once the runner evaluates something new or blanks the page, which it does
        // when no step is stored.
        idleUntil { advance(1); hsPage.evaluated.size > before || hsPage.url == "about:blank" }
    }

    @Test
    fun leadConnectReadsAndSwitchesLeads() {
        activity.ask("l0", "leadconnect", "{}")
        onLeadConnect()
        assertEquals("failed", answer("l0").getString("error")) // no step stored

        store(RemoteSteps.LEADCONNECT, "window.QdpLeadConnect = {};")
        activity.ask("l1", "leadconnect", "{}")
        onLeadConnect()
        hsPage.evaluatedAs(leadsOff)
        assertEquals(
            """{"ok":true,"data":{"leadsOn":false,"leadsLabel":"Leads","liveTransferLabel":"Live Transfer","banner":"","changed":false}}""",
            answer("l1").toString(),
        )

        // on true against a page reporting leads off makes the runner call setLeads(true) and then
        // poll window.__qdpLC for the outcome.
        activity.ask("l2", "leadconnect", """{"on":true}""")
        onLeadConnect()
        hsPage.evaluatedAs(leadsOff)
        assertTrue(shadowOf(hsPage).lastEvaluatedJavascript.contains("QdpLeadConnect.setLeads(true)"))
        hsPage.evaluatedAs("{}")
        advance(1)
        assertEquals("window.__qdpLC", shadowOf(hsPage).lastEvaluatedJavascript)
        // The polled state replaces the one read earlier, so the reply shows leadsOn and changed
        // as true.
        hsPage.evaluatedAs("""{"ok":true,"changed":true,"state":${leadsOff.replace("false", "true")}}""")
        hsPage.evaluatedAs("{}")
        val switched = answer("l2").getJSONObject("data")
        assertEquals(true, switched.get("leadsOn"))
        assertEquals(true, switched.get("changed"))
    }

    @Test
    fun leadConnectSignedOutShowsThePageUnlessQuiet() {
        store(RemoteSteps.LEADCONNECT, "window.QdpLeadConnect = {};")
        val window = hsPage.parent as View
        activity.ask("l1", "leadconnect", """{"quiet":true}""")
        onLeadConnect()
        // Sixty seconds with no answer from the page end the request with not_signed_in.
        advance(60)
        assertEquals("not_signed_in", answer("l1").getString("error"))
        // quiet keeps the window at its hidden offset of -10000; without quiet, the same outcome
        // brings it to 0.
        assertEquals(-10000f, window.translationX)

        activity.ask("l2", "leadconnect", "{}")
        onLeadConnect()
        advance(60)
        assertEquals("not_signed_in", answer("l2").getString("error"))
        assertEquals(0f, window.translationX)
    }

    @Test
    fun connectureFillsTheLaunchPageInItsOwnWindowUntilClosed() {
        store(RemoteSteps.CONNECTURE, "window.QdpConnectureFill = {};")
        val launchPage = "https://rc.healthmarkets.com/_layouts/15/SsoPages/ConnectureSso.aspx"
        // The runner loads its fixed launch page, not the request's URL, and passes on only
        // trimmed first, last and zip, leaving out nick.
        activity.ask("c1", "connecture-fill", """{"url":"http://connecture.com/start","fields":{"first":" Ann ","last":"Lee","zip":"75001","nick":"A"}}""")
        // The fill window is the last child added to the root, apart from the runner window.
        val window = activity.root.getChildAt(activity.root.childCount - 1) as LinearLayout
        val page = window.getChildAt(1) as WebView
        assertEquals(View.VISIBLE, window.visibility)
        assertEquals(launchPage, shadowOf(page).lastLoadedUrl)
        idleUntil { advance(2); page.evaluated.isNotEmpty() }
        // The runner polls formScore every two seconds and calls run after the scores answered
        // here, 3 and then 4.
        assertTrue(shadowOf(page).lastEvaluatedJavascript.endsWith("QdpConnectureFill.formScore()"))
        page.evaluatedAs("3")
        advance(2)
        page.evaluatedAs("4")
        advance(2)
        assertTrue(shadowOf(page).lastEvaluatedJavascript.endsWith("""QdpConnectureFill.run({"zip":"75001","first":"Ann","last":"Lee"})"""))
        page.evaluatedAs("""{"filled":["first","last"],"missing":["zip"]}""")
        assertEquals("""{"ok":true,"data":{"filled":["first","last"],"missing":["zip"]}}""", answer("c1").toString())

        activity.ask("c2", "connecture-fill", """{"url":"https://evil.example/x","fields":{"first":"Ann"}}""")
        // A foreign URL is not loaded either; the page stays at the launch page.
        assertEquals(launchPage, shadowOf(page).lastLoadedUrl)
        idleUntil { advance(2); page.evaluated.size > 3 }
        // Back closes the fill window, so the request ends with window_closed and the window is
        // GONE.
        @Suppress("DEPRECATION") activity.onBackPressed()
        advance(25) // the pending score read times out
        assertEquals("window_closed", answer("c2").getString("error"))
        assertEquals(View.GONE, window.visibility)

        // Without a URL the window still opens, and its button at child 0 closes it with the same
        // error.
        activity.ask("c3", "connecture-fill", """{"fields":{"first":"Ann"}}""")
        assertEquals(View.VISIBLE, window.visibility)
        (window.getChildAt(0) as Button).performClick()
        idleUntil { advance(2); activity.reply("c3") != null }
        assertEquals("window_closed", answer("c3").getString("error"))

        activity.ask("c4", "connecture-fill", """{"fields":{"nick":"A","first":"  "}}""")
        // A blank first and an unused nick leave nothing to fill, so the request fails with
        // missing_details.
        assertEquals("missing_details", answer("c4").getString("error"))
    }

    @Test
    fun storedStepIsUsedOnlyWithItsMarker() = runBlocking {
        // No stored file gives null, and a file without the QdpHsPlans marker also gives null.
        assertNull(RemoteSteps.get(activity, RemoteSteps.PLANS))
        store(RemoteSteps.PLANS, "window.Other = {};")
        assertNull(RemoteSteps.get(activity, RemoteSteps.PLANS))
        store(RemoteSteps.PLANS, "window.QdpHsPlans = {};")
        assertEquals("window.QdpHsPlans = {};", RemoteSteps.get(activity, RemoteSteps.PLANS))
        // A name that is not a known step gives null, even with the marker present.
        store("other.js", "window.QdpHsPlans = {};")
        assertNull(RemoteSteps.get(activity, "other.js"))
    }
}
