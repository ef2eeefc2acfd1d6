/*
 * Launches MainActivity with Robolectric and checks what a start shows: OneSignal set up, the
 * splash with its status line, and the first install URL. Preferences and cookies are written
 * before launchApp because they change which domain and which URL setup picks.
 */
package com.ralnoto.twa

import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 1, 2 and 12: the Application starts OneSignal; MainActivity shows the splash and loads a
 * domain, and a recreated one restores its WebView instead.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Reads the splash status line as a String so that assertEquals can compare it.
     */
    private fun MainActivity.status() = requireViewById<TextView>(R.id.splashStatusText).text.toString()

    @Test
    fun startsOneSignalAndTriesTheFirstDomainBehindTheSplash() {
        val activity = launchApp().get()

        assertTrue(RuntimeEnvironment.getApplication() is OneSignalApp)
        assertTrue(OneSignal.isInitialized)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.splashOverlay).visibility)
        assertEquals("Trying domain 1 of 6: site.example", activity.status())
        assertEquals("https://site.example/install", activity.webView.loadedUrl)
    }

    @Test
    fun passesTheDecodedSessionCookieAsAuthToken() {
        // The cookie value a+b comes back as a%20b: the plus is read as a space, and the space is
        // then percent-encoded in the query.
        CookieManager.getInstance().setCookie("https://site.example", "xray_session=a+b")

        assertEquals("https://site.example/install?auth_token=a%20b", launchApp().get().webView.loadedUrl)
    }

    @Test
    fun triesTheLastSuccessfulDomainFirst() {
        // commit writes at once, so the saved domain is already there when setup reads it.
        appPreferences.edit().putString("last_successful_domain", "https://site3.example").commit()

        val activity = launchApp().get()

        // The saved domain is counted as domain 1, which moves it ahead of its place in the list.
        assertEquals("Trying domain 1 of 6: site3.example", activity.status())
        assertEquals("https://site3.example/install", activity.webView.loadedUrl)
    }

    @Test
    fun recreationRestoresTheWebViewWithoutSplashOrNewScan() {
        val controller = launchApp()
        // A history entry gives the recreated activity some WebView state to restore.
        shadowOf(controller.get().webView).pushEntryToHistory("https://site.example/install")
        val activity = controller.recreate().get()

        assertEquals(View.GONE, activity.requireViewById<View>(R.id.splashOverlay).visibility)
        assertEquals("https://site.example/install", activity.webView.url)
        // Ten seconds is the scan timeout. No toast after it shows that the recreated activity
        // started no scan.
        passTime(10_000)
        assertNull(ShadowToast.getLatestToast())
        assertEquals("https://site.example/install", activity.webView.url)
    }
}
