/*
 * Checks that a plain launcher start loads the web app's base origin in the activity's WebView.
 */
package com.sybetra.agent.shell

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherOpensTheWebApp() {
        assertEquals("https://app.agentportal.example", shadowOf(launch().get().web).lastLoadedUrl)
    }
}
