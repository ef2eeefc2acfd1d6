package com.ralnoto.twa

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 3 and 4: the domain scan moves on from a failing domain and keeps a working one. */
@RunWith(RobolectricTestRunner::class)
class DomainScanTest {
    private val activity = launchApp().get()
    private val webView = activity.webView

    private fun loadedUrl() = shadowOf(webView).lastLoadedUrl

    private fun passTime(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun timeoutMovesToTheNextDomain() {
        passTime(10)
        assertEquals("Timeout on site.example", ShadowToast.getTextOfLatestToast())
        assertEquals("https://site6.example/install", loadedUrl())
    }

    @Test
    fun committedPageCancelsTheTimeout() {
        webView.client.onPageCommitVisible(webView, "https://site.example/install")
        passTime(10)
        assertNull(ShadowToast.getLatestToast())
        assertEquals("https://site.example/install", loadedUrl())
    }
}
