/*
 * Runs named commands against agent websites in one WebView that stays off screen, and turns each
 * command into a sequence of page loads, polls and injected scripts whose outcome is a JSONObject
 * with an ok flag plus data or an error code. run holds a mutex for the whole command, so only one
 * action at a time uses the WebView, the loadWaiter slot and the sliding holder. Page loads end
 * through the WebViewClient callbacks, which complete load's deferred. Script results come back
 * either through evaluateJavascript's callback (evalObject and the Marketplace fill) or, for
 * asynchronous page code, as qdpResult messages that complete the deferred callWith registered in
 * results under a random id. Most actions end by sliding the holder on screen with showSignIn or
 * by loading about:blank.
 */
package com.sybetra.agent.shell

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

// Awaits the answer of one in-flight iframe round trip.
internal suspend fun awaitCallWithAnswer(waiter: CompletableDeferred<JSONObject>): JSONObject =
    waiter.await()

/**
 * Drives HealthSherpa and related agent sites in a dedicated WebView inside
 * the shell, using the agent's own login. The WebView stays off screen until
 * the agent needs to see it.
 */
class HealthSherpaRunner(private val activity: Activity, private val root: FrameLayout) {
    // Has no trailing slash, so it can equal a page origin exactly: it is the allowed-origin set
    // for the listener and the prefix for eligibility URLs.
    private val hs = "https://medicare.healthsherpa.com"
    private val holder: LinearLayout
    private val web: WebView
    // Held by run for a whole command, including its delays, so a queued command starts only after
    // the previous one has finished with the WebView.
    private val jobs = Mutex()
    // Command id to pending answer; callWith adds the entry, and either the message listener or
    // callWith itself after a timeout removes it.
    private val results = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    // Non-null only while load is waiting, so finishLoad ignores page finishes that happen between
    // loads.
    private var loadWaiter: CompletableDeferred<Unit>? = null

    // True while the holder is on screen; leadConnect's finally reads it to decide whether to
    // blank the page.
    var signInShowing = false
        private set

    init {
        holder = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            // The holder is laid out at full size but moved out of view, so the WebView renders
            // pages the agent cannot see until showSignIn.
            translationX = OFFSCREEN
        }
        web = WebView(activity)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = false
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        // A finished page and a main-frame error both end load's wait, so a failed navigation
        // doesn't use up the full 30 s timeout; subresource errors are ignored.
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(v: WebView, url: String) = finishLoad()
            override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                if (r.isForMainFrame) finishLoad()
            }
            // Returning true cancels the navigation: only https and about URLs load here, and an
            // http link or a URL with no scheme (null lowercases to null) is blocked.
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val scheme = r.url.scheme?.lowercase()
                return scheme != "https" && scheme != "about"
            }
        }

        val done = Button(activity).apply {
            text = "Done"
            setOnClickListener { hideSignIn() }
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                gravity = Gravity.END
            }
        }
        holder.addView(done)
        // Zero height with weight 1 lets the WebView take all space below the Done button.
        holder.addView(
            web,
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        )
        root.addView(holder)

        // Without this feature no listener exists, so callWith's answers never arrive and its
        // calls end at their timeout as failed.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Origin-pinned to HealthSherpa: scripts on any other loaded
            // origin or in subframes can't deliver results.
            WebViewCompat.addWebMessageListener(
                web, "qdpResult", setOf(hs)
            ) { _, message, sourceOrigin, isMainFrame, _ ->
                if (!isMainFrame || MainActivity.origin(sourceOrigin) != hs) return@addWebMessageListener
                // Messages without data are dropped.
                val raw = message.data ?: return@addWebMessageListener
                // Text that isn't a JSON object is dropped rather than thrown in the callback.
                val msg = try {
                    JSONObject(raw)
                } catch (e: Exception) {
                    return@addWebMessageListener
                }
                // Removing before completing means a repeated message with the same id finds
                // nothing; a message with no result object completes as failed.
                results.remove(msg.optString("id"))?.complete(
                    msg.optJSONObject("result") ?: failed()
                )
            }
        }
    }

    // Photo types accepted for upload.
    private val IMAGE_TYPES = Regex("^image/(jpeg|png|gif|webp)$")

    /** One command at a time. */
    suspend fun run(action: String, payload: JSONObject): JSONObject = jobs.withLock {
        // An unknown action returns unknown_action without touching the WebView.
        when (action) {
            "eligibility" -> eligibility(payload)
            "health-photos" -> healthPhotos(payload)
            "health-lists" -> healthLists(payload)
            "health-plans" -> healthPlans(payload)
            "start-recording" -> startRecording(payload)
            "leadconnect" -> leadConnect(payload)
            "marketplace-search" -> marketplaceSearch(payload)
            else -> JSONObject().put("ok", false).put("error", "unknown_action")
        }
    }

    // Requires all four fields non-blank, finds the agent slug from the signed-in landing URL
    // (/agents/<slug>/...), opens that agent's new-contact page and runs the lookup script with
    // the full payload.
    private suspend fun eligibility(payload: JSONObject): JSONObject {
        val required = listOf("firstName", "lastName", "mbi", "dob")
        if (required.any { payload.optString(it).isBlank() }) {
            return error("missing_details")
        }

        load(hs + "/")
        val agentPage = waitForAgentPage() ?: return error("healthsherpa_unreachable")
        if (agentPage.signedOut) {
            showSignIn()
            return error("not_signed_in")
        }

        // slug is non-null here, because waitForAgentPage sets signedOut false only together with
        // a slug.
        load("$hs/agents/${agentPage.slug.orEmpty()}/contacts/new")
        return call("QdpHealthSherpa.lookup(payload)", payload)
    }

    /** Confirm-gated: repeats the consent and host check device-side and
     *  passes only the client name to the page. */
    private suspend fun startRecording(payload: JSONObject): JSONObject {
        // A missing or false confirmed flag stops the command before any page loads.
        if (!payload.optBoolean("confirmed", false)) return error("not_confirmed")
        val url = Uri.parse(payload.optString("url"))
        // Only an https URL on the exact HealthSherpa host is loaded; any other host gives
        // bad_url.
        if (url.scheme != "https" || url.host != "medicare.healthsherpa.com") {
            return error("bad_url")
        }
        load(url.toString())
        val agentPage = waitForAgentPage() ?: return error("healthsherpa_unreachable")
        if (agentPage.signedOut) {
            showSignIn()
            return error("not_signed_in")
        }
        // Of the payload, only clientName reaches the page script.
        val result = call(
            "QdpHealthSherpa.startRecording(payload)",
            JSONObject().put("clientName", payload.optString("clientName"))
        )
        // On failure hand the screen to the agent; on success wait a moment.
        if (!result.optBoolean("ok", false)) showSignIn() else delay(3_000)
        // The 3 s delay above runs while the job lock is held, so the next queued command waits
        // too.
        return result
    }

    /** Fills the HealthSherpa contact's health lists: drugs on the given page,
     *  doctors by NPI on the contact page. Doctor and pharmacy names are
     *  echoed back in the result. */
    private suspend fun healthLists(payload: JSONObject): JSONObject {
        // Drugs are filled on url; doctors are added by NPI on contactUrl; doctor and pharmacy
        // names are only echoed back.
        val url = Uri.parse(payload.optString("url"))
        if (url.scheme != "https" || url.host != "medicare.healthsherpa.com") {
            return error("bad_url")
        }
        // Caps per list: 40 drugs, 20 doctor names, 5 pharmacies, 20 NPIs.
        val drugs = healthListStrings(payload, "drugs", 40)
        val doctors = healthListStrings(payload, "doctors", 20)
        val pharmacies = healthListStrings(payload, "pharmacies", 5)
        val doctorNpis = healthListStrings(payload, "doctorNpis", 20)
        // Names alone are not enough: at least one drug or one doctor NPI must survive cleaning.
        if (drugs.length() == 0 && doctorNpis.length() == 0) return error("no_drugs")

        load(url.toString())
        val agentPage = waitForAgentPage() ?: return error("healthsherpa_unreachable")
        if (agentPage.signedOut) {
            showSignIn()
            return error("not_signed_in")
        }
        // Fixed 2 s pause after the agent page is detected, before any script runs.
        delay(2_000)

        // The drug result is kept as the final result; its data object gets the doctor fields
        // below and is put back on it.
        var result = if (drugs.length() > 0) {
            call(
                "QdpHealthDrugs.fillDrugs(payload)",
                JSONObject().put("drugs", drugs)
            )
        } else {
            // No drugs: an empty drug summary.
            JSONObject().put("ok", true).put(
                "data",
                JSONObject().put("requested", 0)
                    .put("found", JSONArray())
                    .put("notFound", JSONArray())
            )
        }
        // A failed drug call may carry no data, so a new object collects the doctor fields while
        // the result keeps ok false and its error.
        val data = result.optJSONObject("data") ?: JSONObject()

        // Doctors are added by NPI on the contact page.
        val detailsUrl = Uri.parse(payload.optString("contactUrl"))
        // If contactUrl isn't an https HealthSherpa URL, no doctor call is made and every NPI is
        // reported as not found.
        if (doctorNpis.length() > 0 &&
            detailsUrl.scheme == "https" &&
            detailsUrl.host == "medicare.healthsherpa.com"
        ) {
            load(detailsUrl.toString())
            delay(2_000)
            val doctorResult = call(
                "QdpHealthDrugs.addDoctors(payload)",
                JSONObject().put("npis", doctorNpis)
            )
            val doctorData = doctorResult.optJSONObject("data")
            if (doctorData != null) {
                data.put("doctorsAdded", doctorData.optJSONArray("added") ?: JSONArray())
                data.put("doctorsNotFound", doctorData.optJSONArray("notFound") ?: JSONArray())
            } else {
                // When the doctor call returns no data, every NPI counts as not found; with no
                // drugs requested the whole command fails with the doctor call's error.
                data.put("doctorsNotFound", doctorNpis)
                if (drugs.length() == 0) {
                    return error(doctorResult.optString("error", "failed"))
                }
            }
        } else if (doctorNpis.length() > 0) {
            data.put("doctorsNotFound", doctorNpis)
        }

        // Runs after success and after a failed drug call alike.
        showSignIn() // hand the screen back
        data.put("doctors", doctors).put("pharmacies", pharmacies)
        return result.put("data", data)
    }

    // Trims entries, skips blank ones and keeps the first max non-blank ones; a missing or
    // non-array key gives an empty array. Example: ["  a ", "", "b"] with max 1 gives ["a"].
    private fun healthListStrings(payload: JSONObject, key: String, max: Int): JSONArray {
        val out = JSONArray()
        val source = payload.optJSONArray(key) ?: return out
        for (i in 0 until source.length()) {
            val s = source.optString(i).trim()
            if (s.isNotEmpty() && out.length() < max) out.put(s)
        }
        return out
    }

    /** Assisted Marketplace autofill. Loads the allow-listed person_search URL
     *  (it must carry a plain `_agent_id`) in this WebView, runs the bundled
     *  fill script with the client's details and returns its summary. */
    private suspend fun marketplaceSearch(payload: JSONObject): JSONObject {
        // Accepted only with https, no user info, a listed host (compared lowercased), the exact
        // path /person_search, and an _agent_id of 1 to 80 letters, digits, dots, underscores or
        // hyphens; a missing id becomes "" and fails the pattern.
        val url = Uri.parse(payload.optString("url").trim())
        // Only the known Marketplace hosts, the person_search path and a plain
        // agent id pass.
        val agentId = url.getQueryParameter("_agent_id").orEmpty()
        if (url.scheme != "https" || url.userInfo != null) return error("bad_url")
        val host = url.host?.lowercase()
        if (host !in MARKETPLACE_HOSTS ||
            url.path != "/person_search" ||
            !Regex("^[A-Za-z0-9._-]{1,80}$").matches(agentId)
        ) {
            return error("bad_url")
        }

        // Names must be 1 to 60 characters after trimming, dateOfBirth must have the shape
        // dddd-dd-dd (its values aren't checked) and state must be two letters after uppercasing,
        // so "tx" becomes "TX".
        val firstName = payload.optString("firstName").trim()
        val lastName = payload.optString("lastName").trim()
        val dateOfBirth = payload.optString("dateOfBirth").trim()
        val state = payload.optString("state").trim().uppercase()
        if (firstName.isEmpty() || lastName.isEmpty() || firstName.length > 60 || lastName.length > 60 ||
            !Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(dateOfBirth) ||
            !Regex("^[A-Z]{2}$").matches(state)
        ) {
            return error("missing_details")
        }
        val details = JSONObject()
            .put("firstName", firstName).put("lastName", lastName)
            .put("dateOfBirth", dateOfBirth).put("state", state)

        // The fill script is read from the app assets on every call.
        val fillCode = activity.assets.open("hs/marketplace-fill.js")
            .bufferedReader().use { it.readText() }

        load(url.toString())
        // Wait for the page to settle on person_search; a page that settles
        // elsewhere means the agent is signed out.
        var here = false
        // Checks every 500 ms for at most 30 s.
        val settleDeadline = System.currentTimeMillis() + 30_000
        // A fully loaded page on a listed host at /person_search succeeds; a fully loaded page
        // anywhere else ends the wait only once 6 s have passed (deadline minus 24 s), so early
        // redirects still get a chance.
        while (System.currentTimeMillis() < settleDeadline) {
            val u = web.url?.let { Uri.parse(it) }
            if (u != null && web.progress >= 100) {
                val h = u.host?.lowercase()
                if (MARKETPLACE_HOSTS.contains(h) && u.path == "/person_search") { here = true; break }
                // Settled elsewhere after the first few seconds: give up.
                if (System.currentTimeMillis() > settleDeadline - 24_000) break
            }
            delay(500)
        }
        if (!here) { showSignIn(); return error("not_signed_in") }
        // Extra pause after the page settles and before the fill script runs.
        delay(1_500)

        // The fill script's summary comes back through evaluateJavascript.
        val deferred = CompletableDeferred<String?>()
        // The details JSON replaces the __DETAILS__ placeholder; evaluateJavascript hands back the
        // script's final value as JSON text, so an object arrives as object text and undefined as
        // "null".
        web.evaluateJavascript(fillCode.replace("__DETAILS__", details.toString())) { raw ->
            deferred.complete(raw)
        }
        // After 20 s without a callback raw is null and the command fails.
        val raw = withTimeoutOrNull(20_000) { awaitMarketplaceSearchRaw(deferred) }
        showSignIn() // hand the screen back
        // A blank, "null" or non-object value (such as a quoted string) becomes failed.
        val summary = try {
            if (raw.isNullOrBlank() || raw == "null") null else JSONObject(raw)
        } catch (e: Exception) {
            null
        } ?: return failed()

        return JSONObject().put("ok", true).put(
            "data",
            JSONObject()
                .put("stage", "filled")
                .put("filled", summary.optJSONArray("filled") ?: JSONArray())
                .put("missing", summary.optJSONArray("missing") ?: JSONArray())
        )
    }

    /** LeadConnect: reads the Leads and Live Transfer settings and, when `on`
     *  is given, sets Leads to it. signIn=true only shows the page so the
     *  agent can log in. */
    private suspend fun leadConnect(payload: JSONObject): JSONObject {
        // on counts only when it is a JSON boolean; any other value leaves the command read-only.
        // quiet shortens the read wait and keeps the page hidden when no switches are found.
        val desired = payload.opt("on") as? Boolean
        val quiet = payload.optBoolean("quiet", false)
        val signIn = payload.optBoolean("signIn", false)
        // Starts hidden whatever the previous command left on screen.
        hideSignIn()

        // Records whether this call put the page on screen, so finally leaves that page loaded.
        var shown = false
        return try {
            // In sign-in mode the early return below still runs finally, which skips the blank
            // page because shown is true.
            load("https://lc.healthmarkets.com/#/")
            if (signIn) {
                // Reveal the page as loaded and let the agent log in.
                shown = true
                showSignIn()
                return error("signing_in")
            }

            // Null when RemoteSteps has neither a fresh nor a stored copy of the step script.
            val code = RemoteSteps.get(activity, RemoteSteps.LEADCONNECT) ?: return failed()
            // The guard keeps repeated evaluations on one page from defining QdpLeadConnect again.
            val js = once(code, "QdpLeadConnect")

            // Poll until the page reports its switches.
            val readDeadline = System.currentTimeMillis() + if (quiet) 15_000 else 40_000
            // Reads once a second, only while the WebView is on the LeadConnect host, until a read
            // reports found; the wait is 15 s when quiet, else 40 s.
            var state: JSONObject? = null
            while (System.currentTimeMillis() < readDeadline) {
                delay(1_000)
                val host = web.url?.let { Uri.parse(it).host }?.lowercase()
                if (host == "lc.healthmarkets.com") {
                    state = evalObject(js + "QdpLeadConnect.read()")
                    if (state?.optBoolean("found") == true) break
                }
            }
            // A last read that never reported found counts as signed out.
            if (state?.optBoolean("found") != true) state = null
            if (state == null) {
                if (!quiet) {
                    // Signed out: show the sign-in page.
                    shown = true
                    showSignIn()
                }
                return error("not_signed_in")
            }

            // No write when the desired state already matches.
            val leadsState = state.optJSONObject("leads") ?: JSONObject()
            var changed = false
            // Writes only when a desired value was given and the page's current value is null or
            // different; for example, leads on and desired true means no write and changed stays
            // false.
            if (desired != null && (leadsState.isNull("on") || leadsState.optBoolean("on") != desired)) {
                // Set Leads, then poll window.__qdpLC for the page's result.
                val writeJs = js +
                    "window.__qdpLC = null; " +
                    "QdpLeadConnect.setLeads($desired).then(" +
                    "function (r) { window.__qdpLC = r; }, " +
                    "function () { window.__qdpLC = { ok: false, error: 'page_error' }; }" +
                    "); ({})"
                // The write script ends with ({}), so this returns at once with an empty object;
                // the promise's outcome is left in window.__qdpLC.
                evalObject(writeJs)
                val writeDeadline = System.currentTimeMillis() + 30_000
                var write: JSONObject? = null
                // window.__qdpLC stays null until the promise settles, and evalObject maps null to
                // null, so the loop polls every 500 ms for up to 30 s.
                while (write == null && System.currentTimeMillis() < writeDeadline) {
                    delay(500)
                    write = evalObject("window.__qdpLC")
                }
                // Reset even after a timeout, so a later read on this page doesn't pick up an old
                // result.
                evalObject("window.__qdpLC = null; ({})") // clean the box either way
                if (write == null) return error("page_error")
                if (!write.optBoolean("ok", false)) {
                    val failedState = write.optJSONObject("state")
                    // An error that is absent, JSON null or empty becomes "failed".
                    val errCode = if (!write.isNull("error") && write.optString("error").isNotEmpty()) {
                        write.optString("error")
                    } else {
                        "failed"
                    }
                    // The failure reply still carries the leads and banner the page reported after
                    // the attempt, or null for each.
                    return JSONObject().put("ok", false).put("error", errCode).put(
                        "data",
                        JSONObject()
                            .put("leads", failedState?.opt("leads") ?: JSONObject.NULL)
                            .put("banner", failedState?.opt("banner") ?: JSONObject.NULL)
                    )
                }
                // The post-write state, when the page supplies one, is what the summary reports.
                state = write.optJSONObject("state") ?: state
                changed = write.optBoolean("changed", false)
            }

            // Summary of the current state.
            val leads = state.optJSONObject("leads") ?: JSONObject()
            val live = state.optJSONObject("liveTransfer") ?: JSONObject()
            // leadsOn is null when the page has no on value; missing labels and banner become
            // empty strings through optString.
            JSONObject().put("ok", true).put(
                "data",
                JSONObject()
                    .put("leadsOn", if (leads.has("on") && !leads.isNull("on")) leads.opt("on") else JSONObject.NULL)
                    .put("leadsLabel", leads.optString("label"))
                    .put("liveTransferLabel", live.optString("label"))
                    .put("banner", state.optString("banner"))
                    .put("changed", changed)
            )
        } catch (e: Exception) {
            // Any exception, including one from RemoteSteps, becomes page_error.
            error("page_error")
        } finally {
            // The page is blanked unless it is on screen, either from this call or because
            // showSignIn ran before.
            if (!shown && !signInShowing) web.loadUrl("about:blank")
        }
    }

    // Checks only the character set, so padding position and length are not examined, and an empty
    // string passes.
    private fun isBase64(raw: String): Boolean {
        return raw.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '+' || it == '/' || it == '=' }
    }

    // Keeps at most 8 accepted photos; entries that aren't objects, have base64 text outside 101
    // to 9,000,000 characters, an unlisted mime type or other characters are skipped and don't
    // count toward the 8.
    private fun cleanPhotos(input: JSONArray?): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        if (input == null) return out
        for (i in 0 until input.length()) {
            if (out.size >= 8) break
            val item = input.optJSONObject(i) ?: continue
            val base64 = item.optString("base64")
            val mime = item.optString("mime")
            if (base64.length !in 101..9_000_000) continue
            if (!IMAGE_TYPES.matches(mime) || !isBase64(base64)) continue
            out.add(mime to base64)
        }
        return out
    }

    // Filters are cleaned first; openPlanList returns an error code or null once the plan page is
    // loaded.
    private suspend fun healthPlans(payload: JSONObject): JSONObject {
        val filters = cleanPlanFilters(payload.optJSONObject("filters"))
        hideSignIn()
        openPlanList(payload.optString("url"))?.let { return error(it) }
        return try {
            // Inside try, so finally blanks the page on this return as well.
            val code = RemoteSteps.get(activity, RemoteSteps.PLANS) ?: return failed()
            val js = once(code, "QdpHsPlans")

            var readJson: JSONObject? = null
            // Up to 60 reads about a second apart, stopping at the first screen that lists at
            // least one plan.
            for (attempt in 0 until 60) {
                readJson = evalObject(js + "QdpHsPlans.read()")
                if (planCount(readJson) > 0) break
                delay(1_000)
            }
            val firstScreen = readJson ?: return error("no_plans")
            if (planCount(firstScreen) == 0) return error("no_plans")

            var screen = firstScreen
            if (filters.length() > 0) {
                // The cleaned filters object is spliced in as JSON text, for example
                // setFilters({"drugs":true}).
                val clicked = evalObject(js + "QdpHsPlans.setFilters(" + filters + ")")
                // The list is re-read only when the page reports that at least one filter changed.
                if ((clicked?.optInt("changed", 0) ?: 0) > 0) {
                    // Re-read until the plan list stops changing.
                    var previous = ""
                    // Up to 20 reads 1.5 s apart; a failed read keeps the previous screen, and the
                    // loop stops once two reads in a row give the same non-empty id list.
                    for (attempt in 0 until 20) {
                        delay(1_500)
                        screen = evalObject(js + "QdpHsPlans.read()") ?: screen
                        val ids = planIds(screen)
                        if (ids.isNotEmpty() && ids == previous) break
                        previous = ids
                    }
                }
            }
            // The last screen read is returned even if it never settled within the 20 reads.
            JSONObject().put("ok", true).put("data", screen)
        } catch (e: Exception) {
            error("page_error")
        } finally {
            // Every exit from healthPlans past openPlanList loads about:blank here, errors
            // included.
            web.loadUrl("about:blank")
        }
    }

    // Shared by healthPlans and healthPhotos: null means the page loaded for a signed-in agent;
    // otherwise the error code to return. The host is compared lowercased here.
    private suspend fun openPlanList(rawUrl: String): String? {
        val url = Uri.parse(rawUrl.trim())
        if (url.scheme != "https" || url.userInfo != null || url.host?.lowercase() != "medicare.healthsherpa.com") {
            return "bad_url"
        }
        load(url.toString())
        val agentPage = waitForAgentPage() ?: return "healthsherpa_unreachable"
        if (agentPage.signedOut) {
            showSignIn()
            return "not_signed_in"
        }
        delay(2_000)
        return null
    }

    // Wraps a script so its global is only defined once per page.
    private fun once(steps: String, global: String): String =
        "if (typeof $global === 'undefined') {\n$steps\n}\n;"

    // Null on timeout, on a blank or "null" result, or when the value isn't a JSON object.
    private suspend fun evalObject(script: String, timeoutMs: Long = 20_000): JSONObject? {
        val deferred = CompletableDeferred<String?>()
        web.evaluateJavascript(script) { deferred.complete(it) }
        val raw = withTimeoutOrNull(timeoutMs) { awaitEvalObjectRaw(deferred) }
        return try {
            if (raw.isNullOrBlank() || raw == "null") null else JSONObject(raw)
        } catch (e: Exception) {
            null
        }
    }

    // Zero for a null screen or one without a plans array.
    private fun planCount(screen: JSONObject?): Int = screen?.optJSONArray("plans")?.length() ?: 0

    // Comma-joined ids for comparing screens: fullPlanId when non-empty, else planId, else "";
    // non-object entries are skipped. Example: [{fullPlanId:"A"},{planId:"B"}] gives "A,B".
    private fun planIds(screen: JSONObject?): String {
        val plans = screen?.optJSONArray("plans") ?: return ""
        return (0 until plans.length()).mapNotNull { i ->
            val plan = plans.optJSONObject(i) ?: return@mapNotNull null
            val fullPlanId = if (plan.isNull("fullPlanId")) "" else plan.optString("fullPlanId")
            if (fullPlanId.isNotEmpty()) fullPlanId else if (plan.isNull("planId")) "" else plan.optString("planId")
        }.joinToString(",")
    }

    // Keeps only drugs and providers, and only when they are real booleans;
    // {"drugs":"yes","providers":false} becomes {"providers":false}.
    private fun cleanPlanFilters(input: JSONObject?): JSONObject {
        val clean = JSONObject()
        if (input == null) return clean
        if (input.opt("drugs") is Boolean) clean.put("drugs", input.getBoolean("drugs"))
        if (input.opt("providers") is Boolean) clean.put("providers", input.getBoolean("providers"))
        return clean
    }

    // Photos are checked before any page loads, so no_photos leaves the WebView untouched.
    private suspend fun healthPhotos(payload: JSONObject): JSONObject {
        val photos = cleanPhotos(payload.optJSONArray("photos"))
        if (photos.isEmpty()) return error("no_photos")
        openPlanList(payload.optString("url"))?.let { return error(it) }

        // A thrown error and a missing script both put the page on screen before returning.
        val code = try {
            RemoteSteps.get(activity, RemoteSteps.PHOTOS)
        } catch (e: Exception) { showSignIn(); return error("page_error") }
            ?: run { showSignIn(); return failed() }

        return try {
            // The photos go into a page array first, and the send expression reads it by name, so
            // the base64 data is not part of the script callWith builds.
            web.evaluateJavascript("window.__qdpPhotos = [];", null)
            for ((mime, data) in photos) {
                web.evaluateJavascript(
                    "window.__qdpPhotos.push({ " +
                        "mime: ${JSONObject.quote(mime)}, " +
                        "base64: ${JSONObject.quote(data)} });",
                    null
                )
            }
            val js = once(code, "QdpHsPhotos")
            // Five-minute limit for the upload script's answer.
            val result = callWith(js, "QdpHsPhotos.send(payload)", "{ photos: window.__qdpPhotos }", 300_000)
            // Drops the page's copy of the photo data after the send.
            web.evaluateJavascript("window.__qdpPhotos = null;", null)
            showSignIn() // hand the screen back
            // Even on failure the reply reports how many photos were sent out of those requested.
            if (!result.optBoolean("ok", false)) {
                val errCode = if (!result.isNull("error") && result.optString("error").isNotEmpty()) {
                    result.optString("error")
                } else {
                    "failed"
                }
                return JSONObject().put("ok", false).put("error", errCode).put(
                    "data",
                    JSONObject().put("sent", result.optInt("sent", 0)).put("requested", photos.size)
                )
            }
            JSONObject().put("ok", true).put(
                "data",
                JSONObject()
                    .put("sent", result.optInt("sent", 0))
                    .put("requested", photos.size)
                    .put("itemized", result.optInt("itemized", 0))
            )
        } catch (e: Exception) {
            // Exceptions also hand the screen back.
            showSignIn()
            error("page_error")
        }
    }

    // Moving the holder back to zero and bringing it to front puts it above the root's other
    // children.
    fun showSignIn() {
        signInShowing = true
        holder.translationX = 0f
        holder.bringToFront()
    }

    // Only moves the holder away; the loaded page stays.
    fun hideSignIn() {
        signInShowing = false
        holder.translationX = OFFSCREEN
    }

    // The holder leaves the root before the WebView is destroyed.
    fun destroy() {
        root.removeView(holder)
        web.destroy()
    }

    // Waits for a finish or main-frame error callback, at most 30 s; a timeout isn't reported, and
    // callers look at web.url afterwards.
    private suspend fun load(url: String) {
        val waiter = CompletableDeferred<Unit>()
        loadWaiter = waiter
        web.loadUrl(url)
        withTimeoutOrNull(30_000) { awaitLoad(waiter) }
        loadWaiter = null
    }

    // Does nothing when no load is waiting.
    private fun finishLoad() {
        loadWaiter?.complete(Unit)
    }

    // slug is null exactly when signedOut is true, since waitForAgentPage builds it only those two
    // ways.
    private data class AgentPage(val slug: String?, val signedOut: Boolean)

    // Polls every 500 ms for up to 25 s. A URL such as /agents/abc/contacts on HealthSherpa
    // returns slug "abc" even mid-load; once fully loaded, another host or a path containing
    // sign_in, login, session or users counts as signed out. Null means neither happened.
    private suspend fun waitForAgentPage(): AgentPage? {
        val deadline = System.currentTimeMillis() + 25_000
        while (System.currentTimeMillis() < deadline) {
            val url = web.url?.let { Uri.parse(it) }
            if (url != null) {
                val parts = url.pathSegments
                if (url.host == "medicare.healthsherpa.com" &&
                    parts.size > 1 &&
                    parts[0] == "agents"
                ) {
                    return AgentPage(parts[1], false)
                }
                if (web.progress >= 100) {
                    val path = url.path?.lowercase().orEmpty()
                    if (url.host != "medicare.healthsherpa.com" ||
                        listOf("sign_in", "login", "session", "users").any(path::contains)
                    ) {
                        return AgentPage(null, true)
                    }
                }
            }
            delay(500)
        }
        return null
    }

    // Joins three asset scripts, separated by ";" lines, on every call, passes the argument as a
    // JSON literal and allows 2 min for the answer.
    private suspend fun call(expression: String, argument: JSONObject): JSONObject {
        val code = activity.assets.open("hs/parse.js").bufferedReader().use { it.readText() } +
            "\n;\n" +
            activity.assets.open("hs/healthsherpa.js").bufferedReader().use { it.readText() } +
            "\n;\n" +
            activity.assets.open("hs/health-drugs.js").bufferedReader().use { it.readText() }
        return callWith(code, expression, argument.toString(), 120_000)
    }

    // The wrapper awaits the expression, turns a thrown page error into ok false with error
    // failed, and posts the answer through the qdpResult object that the message listener adds to
    // the page.
    private suspend fun callWith(
        code: String,
        expression: String,
        argumentJs: String,
        timeoutMs: Long
    ): JSONObject {
        // Each call gets its own id; the page posts its result back under it.
        val commandId = UUID.randomUUID().toString()
        // Registered before the script runs, so an answer can't arrive before its entry exists.
        val waiter = CompletableDeferred<JSONObject>()
        results[commandId] = waiter

        val call = code + "\n;\n" +
            "(async function () { var payload = " + argumentJs + "; var r; " +
            "try { r = await " + expression + "; } " +
            "catch (e) { r = { ok: false, error: 'failed' }; } " +
            "qdpResult.postMessage(JSON.stringify({ id: " + JSONObject.quote(commandId) + ", result: r })); })();"

        // No callback: the answer comes back as a message, not as the script's value.
        web.evaluateJavascript(call, null)
        val result = withTimeoutOrNull(timeoutMs) { awaitCallWithAnswer(waiter) }
        // Covers the timeout case; an answer arriving after this finds no entry and is dropped.
        results.remove(commandId)
        return result ?: failed()
    }

    // Error replies share the shape { ok: false, error: code }.
    private fun error(code: String) = JSONObject().put("ok", false).put("error", code)
    private fun failed() = error("failed")

    private companion object {
        // A large negative translation keeps the holder to the left of any realistic screen.
        const val OFFSCREEN = -10000f
        // Hosts allowed for the Marketplace autofill.
        val MARKETPLACE_HOSTS = listOf("acaapply.healthmarkets.com", "www.healthsherpa.com")
    }
}
