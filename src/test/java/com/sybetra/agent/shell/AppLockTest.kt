/*
 * Checks the app lock's cover over the page. At launch the cover shows and a biometric prompt is
 * open. A failed prompt leaves the cover up until its unlock button starts a new prompt, and a
 * successful one hides it. After the activity is stopped and restarted, the cover returns only
 * when more than a minute has passed. The second test checks that the cover never shows when the
 * device can't authenticate, or after the page turns the lock off through the bridge.
 */
package com.sybetra.agent.shell

import android.hardware.biometrics.BiometricManager
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    private fun MainActivity.cover(): View =
        overlays.first { it is FrameLayout }

    /**
     * Walks from the cover to its first child LinearLayout, then to that layout's second child,
     * which is pressed as the unlock button; a change in the cover's view order breaks these
     * casts.
     */
    private fun MainActivity.unlockButton(): Button =
        ((cover() as FrameLayout).getChildAt(0) as LinearLayout).getChildAt(1) as Button

    @Test
    fun coverAtStartUntilUnlockedAndAgainAfterAMinuteAway() {
        val controller = launch()
        val activity = controller.get()
        assertEquals(View.VISIBLE, activity.cover().visibility)
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())

        // A failed prompt clears the current prompt but keeps the cover, so only the button can
        // bring a new prompt.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, "no")
        idle()
        assertEquals(View.VISIBLE, activity.cover().visibility)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        activity.unlockButton().performClick()
        idle()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(View.GONE, activity.cover().visibility)

        controller.pause().stop()
        // Thirty seconds away is inside the limit, so resuming keeps the page unlocked.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        controller.restart().resume()
        assertEquals(View.GONE, activity.cover().visibility)

        controller.pause().stop()
        // Sixty-one seconds is past the one-minute limit, so resuming shows the cover again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        controller.restart().resume()
        assertEquals(View.VISIBLE, activity.cover().visibility)
    }

    @Test
    fun noCoverWithNothingEnrolledOrTheLockOff() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
        val shadow = Shadow.extract<ShadowBiometricManager>(manager)
        shadow.setCanAuthenticate(false)
        assertEquals(View.GONE, launch().get().cover().visibility)

        shadow.setCanAuthenticate(true)
        val activity = launch().get()
        activity.request("""{"id":"r1","action":"app-lock","payload":{"enabled":false}}""")
        assertEquals(View.GONE, activity.cover().visibility)
        // A fresh launch after the page's request still has no cover, so the setting outlives the
        // activity that received it.
        assertEquals(View.GONE, launch().get().cover().visibility)
    }
}
