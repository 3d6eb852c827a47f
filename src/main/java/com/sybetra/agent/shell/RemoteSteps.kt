package com.sybetra.agent.shell

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loader for the add-on step scripts: serves a freshly downloaded
 * `/addon-steps/<name>` instead of a stored copy when possible.
 *
 * The marker-presence check is the integrity pin: the download must contain the
 * step's own global object name. If the network download fails for any reason we fall
 * back to the file stored by the last successful download, and only then to null.
 */
object RemoteSteps {
    const val PLANS = "healthsherpa-plans.js"
    const val PHOTOS = "healthsherpa-photos.js"
    const val CONNECTURE = "connecture-fill.js"
    const val LEADCONNECT = "leadconnect.js"

    // Step file -> its global object name: the integrity marker.
    private val NAMES = mapOf(
        PLANS to "QdpHsPlans",
        PHOTOS to "QdpHsPhotos",
        CONNECTURE to "QdpConnectureFill",
        LEADCONNECT to "QdpLeadConnect",
    )
    private const val MAX_BYTES = 1_000_000

    /** Fresh step from the server when downloadable, else the last stored copy, else null. */
    suspend fun get(context: Context, name: String): String? = withContext(Dispatchers.IO) {
        val marker = NAMES[name] ?: return@withContext null
        val dir = File(context.filesDir, "addon-steps").apply { mkdirs() }
        val cached = File(dir, name)
        val fresh = try { fetch(name, marker) } catch (e: Exception) { null }
        if (fresh != null) {
            try { cached.writeText(fresh) } catch (e: Exception) {}
            return@withContext fresh
        }
        try {
            cached.takeIf { it.isFile && it.length() in 1..MAX_BYTES }?.readText()
                ?.takeIf { it.contains(marker) }
        } catch (e: Exception) {
            null
        }
    }

    private fun fetch(name: String, marker: String): String? {
        val base = URI("https://app.broker-portal.example")
        if (base.scheme != "https") return null
        val target = URL("${base.scheme}://${base.authority}/addon-steps/$name")
        val conn = target.openConnection() as HttpURLConnection
        try {
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            if (conn.responseCode != 200 || conn.url.host != target.host) return null
            val buf = conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val chunk = ByteArray(8192)
                do {
                    val n = input.read(chunk)
                    if (n < 0) break
                    out.write(chunk, 0, n)
                } while (out.size() <= MAX_BYTES)
                if (out.size() > MAX_BYTES) return null
                out.toByteArray()
            }
            if (buf.isEmpty()) return null
            val text = String(buf, Charsets.UTF_8)
            return if (marker in text) text else null
        } finally {
            conn.disconnect()
        }
    }
}
