/*
 * Drives the actions handled in the activity's runner window from request to reply. The test plays
 * the remote site: it finishes page loads at chosen URLs and answers the runner's last evaluated
 * call on the qdpResult channel. For eligibility, the runner follows the site root to the agent's
 * page, opens its new-contact form and injects the bundled parse, lookup and drugs scripts with
 * the payload. A sign-in page instead yields not_signed_in and brings the window into view. Other
 * tests cover the input checks of start-recording and marketplace-search and the
 * drugs-then-doctors run of health-lists.
 */
package com.sybetra.agent.shell

import android.webkit.WebView
import android.widget.Button
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** eligibility, start-recording, health-lists and marketplace-search, from the page's request to its reply. */
@RunWith(RobolectricTestRunner::class)
class HealthSherpaTest {
    private val hs = "https://medicare.healthsherpa.com"
    private val activity = launch().get()
    private val window = activity.healthSherpaWindow
    private val page = window.getChildAt(1) as WebView
    /**
     * The window counts as shown when it sits at translationX 0; when hidden it is moved off to
     * the side rather than removed.
     */
    private val shown get() = window.translationX == 0f

    private fun loaded() = shadowOf(page).lastLoadedUrl
    /**
     * Reads a bundled script from the hs assets folder, so it can be compared with what the runner
     * injected.
     */
    private fun asset(name: String) = activity.assets.open("hs/$name").bufferedReader().use { it.readText() }

    @Test
    fun eligibilityLooksTheClientUpOnTheAgentsNewContactForm() {
        val details = """{"firstName":"Ann","lastName":"Lee","mbi":"1EG4TE5MK73","dob":"1950-02-03"}"""
        activity.ask("q1", "eligibility", details)
        assertEquals("$hs/", loaded())
        // Finishing at the agent's page rather than the root it asked for tells the runner where
        // the form is; it then loads that path plus /contacts/new.
        page.finish("$hs/agents/jane") // the site root leads to the agent's page
        assertEquals("$hs/agents/jane/contacts/new", loaded())
        page.finish()
        val script = shadowOf(page).lastEvaluatedJavascript
        // Each asset script must appear whole inside the one evaluated script, together with the
        // payload and the lookup call.
        listOf("parse.js", "healthsherpa.js", "health-drugs.js").forEach { assertTrue(it, script.contains(asset(it))) }
        assertTrue(script.contains("var payload = $details;"))
        assertTrue(script.contains("QdpHealthSherpa.lookup(payload)"))

        val data = """{"contactUrl":"$hs/agents/jane/contacts/77","partA":"03/01/2015","partB":"04/01/2016"}"""
        page.answer("""{"ok":true,"data":$data}""", hs)
        // The page's result reaches the app page unchanged; reply only strips the bridge's own
        // source, type and id fields.
        assertEquals(JSONObject("""{"ok":true,"data":$data}""").toString(), activity.reply("q1").toString())
    }

    @Test
    fun signedOutShowsTheSignInWindowUntilBackOrDone() {
        val details = """{"firstName":"Ann","lastName":"Lee","mbi":"1EG4TE5MK73","dob":"1950-02-03"}"""
        activity.ask("q1", "eligibility", details)
        // Landing on the sign-in path ends the request at once with not_signed_in and brings the
        // window into view so the agent can sign in.
        page.finish("$hs/users/sign_in")
        assertEquals("not_signed_in", activity.reply("q1")!!.getString("error"))
        assertTrue(shown)
        // Back while the window is shown only hides the window; the activity does not finish.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertFalse(shown)
        assertFalse(activity.isFinishing)

        activity.ask("q2", "eligibility", details)
        page.finish("$hs/users/sign_in")
        assertTrue(shown)
        (window.getChildAt(0) as Button).performClick()
        assertFalse(shown)
    }

    @Test
    fun startRecordingNeedsConsentAndTheHealthSherpaHost() {
        // Without confirmed true the request stops at not_confirmed. With it, a URL on another
        // host gives bad_url.
        assertEquals("not_confirmed", activity.ask("r1", "start-recording", """{"url":"$hs/agents/jane"}""")!!.getString("error"))
        assertEquals("bad_url", activity.ask("r2", "start-recording", """{"confirmed":true,"url":"https://evil.example/agents/jane"}""")!!.getString("error"))
    }

    @Test
    fun healthListsFillsDrugsThenAddsDoctorsOnTheContactPage() {
        val contact = "$hs/agents/jane/contacts/77"
        // The blank drug entry is dropped, so only metformin reaches the page, as the payload
        // assert below shows.
        activity.ask("h1", "health-lists", """{"url":"$contact/drugs","drugs":["metformin"," "],"doctors":["Dr. Smith"],"pharmacies":["CVS"],"doctorNpis":["1234567890"],"contactUrl":"$contact"}""")
        page.finish()
        // Two seconds let the runner's wait after the load run out before it evaluates the step.
        advance(2)
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("var payload = {\"drugs\":[\"metformin\"]};"))
        page.answer("""{"ok":true,"data":{"requested":1,"found":["metformin"],"notFound":[]}}""", hs)
        // Once the drugs are filled, the runner moves to contactUrl to add the doctors there.
        assertEquals(contact, loaded())
        page.finish()
        advance(2)
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("QdpHealthDrugs.addDoctors(payload)"))
        page.answer("""{"ok":true,"data":{"added":["1234567890"],"notFound":[]}}""", hs)
        // The reply merges the drug result with doctorsAdded and doctorsNotFound from the second
        // step, and echoes the doctors and pharmacies from the request.
        assertEquals(
            """{"ok":true,"data":{"requested":1,"found":["metformin"],"notFound":[],"doctorsAdded":["1234567890"],"doctorsNotFound":[],"doctors":["Dr. Smith"],"pharmacies":["CVS"]}}""",
            activity.reply("h1").toString(),
        )

        // A request with no drugs fails with no_drugs, even when doctors are given.
        assertEquals("no_drugs", activity.ask("h2", "health-lists", """{"url":"$contact","doctors":["Dr. Smith"]}""")!!.getString("error"))
    }

    @Test
    fun marketplaceSearchFillsAnAllowedPersonSearch() {
        val url = "https://www.healthsherpa.com/person_search?_agent_id=agent-7"
        activity.ask("m1", "marketplace-search", """{"url":"$url","firstName":"Ann","lastName":"Lee","dateOfBirth":"1950-02-03","state":"tx"}""")
        assertEquals(url, loaded())
        page.finish()
        advance(2)
        val script = shadowOf(page).lastEvaluatedJavascript
        // The fill script is the asset with __DETAILS__ replaced by the cleaned details; the state
        // is upper-cased, so tx becomes TX.
        assertEquals(asset("marketplace-fill.js").replace("__DETAILS__", """{"firstName":"Ann","lastName":"Lee","dateOfBirth":"1950-02-03","state":"TX"}"""), script)
        // This answer comes through the evaluateJavascript callback, not the qdpResult channel,
        // and is wrapped with stage filled.
        shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue("""{"filled":["firstName","lastName","dateOfBirth"],"missing":["state"]}""")
        idle()
        assertEquals(
            """{"ok":true,"data":{"stage":"filled","filled":["firstName","lastName","dateOfBirth"],"missing":["state"]}}""",
            activity.reply("m1").toString(),
        )

        val person = """"firstName":"Ann","lastName":"Lee","state":"TX""""
        // m2 is off the allowed host and m3 has an agent id with an encoded space, so both give
        // bad_url; m4's date is not in year-month-day form, so it gives missing_details.
        assertEquals("bad_url", activity.ask("m2", "marketplace-search", """{"url":"https://evil.example/person_search?_agent_id=a",$person,"dateOfBirth":"1950-02-03"}""")!!.getString("error"))
        assertEquals("bad_url", activity.ask("m3", "marketplace-search", """{"url":"https://www.healthsherpa.com/person_search?_agent_id=a%20b",$person,"dateOfBirth":"1950-02-03"}""")!!.getString("error"))
        assertEquals("missing_details", activity.ask("m4", "marketplace-search", """{"url":"$url",$person,"dateOfBirth":"02/03/1950"}""")!!.getString("error"))
    }
}
