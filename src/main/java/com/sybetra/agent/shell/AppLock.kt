/*
 * Covers the activity's root layout with a full-screen panel that only a biometric or
 * device-credential check removes. The host activity must call onStop and onStart from its own
 * lifecycle. onStop records the time and raises the cover. onStart re-locks after a long enough
 * absence and opens the prompt. The prompt callbacks then clear or keep the shared locked and
 * prompting flags. The lock applies only while the saved flag is on and the device can
 * authenticate.
 */
package com.sybetra.agent.shell

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class AppLock(
    private val activity: FragmentActivity,
    root: FrameLayout,
) {
    /**
     * Only the enabled flag is saved here, so a new instance always starts locked.
     */
    private val prefs: SharedPreferences = activity.getSharedPreferences("qdp", Context.MODE_PRIVATE)

    /** Defaults on. */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY, true)
        set(value) {
            prefs.edit().putBoolean(KEY, value).apply()
            // Disabling takes effect at once; enabling waits for the next onStop and onStart.
            if (!value) {
                locked = false
                cover.visibility = View.GONE
            }
        }

    private val authenticators =
        BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL

    private var locked = true
    private var stoppedAt = 0L
    private var prompting = false
    private val cover: FrameLayout

    init {
        // Being clickable, the cover takes touches so views beneath it cannot be reached.
        cover = FrameLayout(activity).apply { setBackgroundColor(Color.parseColor("#0B1220")); isClickable = true; visibility = View.GONE }
        val col = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        col.addView(
            TextView(activity).apply {
                text = "QuoteDesk Pro"; setTextColor(Color.WHITE); textSize = 24f
                setTypeface(Typeface.DEFAULT_BOLD); gravity = Gravity.CENTER
            },
        )
        col.addView(
            Button(activity).apply {
                text = "Unlock"; textSize = 18f; setTextColor(Color.parseColor("#04210F"))
                setBackgroundColor(Color.parseColor("#22C55E")); setPadding(96, 32, 96, 32)
                // Lets the user retry after the prompt ends in an error or is dismissed.
                setOnClickListener { prompt() }
            },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = 48 },
        )
        cover.addView(col, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
        root.addView(cover, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun available(): Boolean =
        BiometricManager.from(activity).canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS

    private fun active(): Boolean = enabled && available()

    fun onStop() {
        stoppedAt = SystemClock.elapsedRealtime()
        // Raised even while unlocked; onStart lowers it again if the grace period has not expired.
        if (active()) cover.visibility = View.VISIBLE
    }

    fun onStart() {
        if (!active()) { cover.visibility = View.GONE; return }
        // Example: stopped at 100000 ms and restarted at 170000 ms gives a 70000 ms gap, over
        // 60000, so it locks. A 50000 ms gap just hides the cover. A zero stoppedAt means no stop
        // yet.
        if (!locked && stoppedAt != 0L && SystemClock.elapsedRealtime() - stoppedAt > LOCK_AFTER_MS) locked = true
        if (locked) { cover.visibility = View.VISIBLE; prompt() } else cover.visibility = View.GONE
    }

    private fun prompt() {
        // Stops a second prompt from stacking while one is open.
        if (prompting) return
        prompting = true
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock QuoteDesk Pro").setAllowedAuthenticators(authenticators).build()
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    prompting = false; locked = false; cover.visibility = View.GONE
                }
                // The cover stays after an error, including a cancel; the Unlock button starts a
                // new prompt.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { prompting = false }
            }).authenticate(info)
    }

    private companion object {
        const val LOCK_AFTER_MS = 60_000L
        const val KEY = "lock"
    }
}
