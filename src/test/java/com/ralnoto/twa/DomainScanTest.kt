/*
 * Drives the scan by calling the WebViewClient that MainActivity installed with the callbacks
 * Chromium would send. Each result is read from the latest toast and the last URL loaded. A
 * failing domain gets one toast naming it, and the next install URL is loaded at once.
 */
package com.ralnoto.twa

import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import java.util.Date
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
    /**
     * A main-frame DNS failure, in the form Chromium reports a host that cannot be found.
     */
    private val networkError = object : WebResourceError() {
        override fun getErrorCode(): Int = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * Lazy, so a test can write preferences and cookies before the activity is launched.
     * pageWithTheCheckerSpanConfirmsTheDomain relies on this to start from site3.example.
     */
    private val activity by lazy { launchApp().get() }
    private val webView by lazy { activity.webView }

    private fun assertMovedTo(url: String, toast: String) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        assertEquals(url, webView.loadedUrl)
    }

    @Test
    fun mainFrameErrorsOnTheCurrentDomainMoveToTheNext() {
        // Network, HTTP and SSL failures each count against the domain being loaded. After the
        // first domain the scan goes site6, site5, site4, from the end of the list.
        webView.client.onReceivedError(webView, request("https://site.example/install"), networkError)
        assertMovedTo("https://site6.example/install", "Domain error: site.example")

        val serverError = WebResourceResponse("text/html", "utf-8", 500, "Server Error", emptyMap(), null)
        webView.client.onReceivedHttpError(webView, request("https://site6.example/install"), serverError)
        assertMovedTo("https://site5.example/install", "Domain error: site6.example")

        val certificate = SslCertificate("site5.example", "Unknown CA", null as Date?, null as Date?)
        // The error's URL is on site5.example, the domain being loaded, so this failure also moves
        // the scan on.
        val sslError = SslError(SslError.SSL_UNTRUSTED, certificate, "https://site5.example/install")
        webView.client.onReceivedSslError(webView, object : SslErrorHandler() {}, sslError)
        assertMovedTo("https://site4.example/install", "Domain error: site5.example")
    }

    @Test
    fun errorsOfSubResourcesAndOtherHostsSwitchNothing() {
        // A failed script on the current domain, which is not the main frame, and a main-frame
        // failure on a host outside the list both leave the scan where it is.
        webView.client.onReceivedError(webView, request("https://site.example/app.js", forMainFrame = false), networkError)
        webView.client.onReceivedError(webView, request("https://cdn.example/"), networkError)

        assertNull(ShadowToast.getLatestToast())
        assertEquals("https://site.example/install", webView.loadedUrl)
    }

    @Test
    fun pageWithoutTheCheckerSpanMovesToTheNext() {
        webView.client.onPageFinished(webView, "https://site.example/install")
        // The checker answers the JSON string "missing" twenty times, 300 ms apart. That is 6 s in
        // all, inside the 10 s timeout, so the toast names the missing span rather than a timeout.
        repeat(20) {
            shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"missing\"")
            passTime(300)
        }

        assertMovedTo("https://site6.example/install", "Missing #sw-redirect-app-checker on site.example")
    }

    @Test
    fun timeoutMovesToTheNextDomain() {
        // Touching the lazy property launches the app and starts its timer. Without it, passTime
        // would idle a looper with nothing scheduled.
        activity
        passTime(10_000)
        assertMovedTo("https://site6.example/install", "Timeout on site.example")
    }

    @Test
    fun committedPageCancelsTheTimeout() {
        // A committed page stops the 10 s timer, even though the checker has not answered yet.
        webView.client.onPageCommitVisible(webView, "https://site.example/install")
        passTime(10_000)

        assertNull(ShadowToast.getLatestToast())
        assertEquals("https://site.example/install", webView.loadedUrl)
    }

    @Test
    fun confirmedDomainStaysWhenALaterPageFails() {
        webView.client.onPageFinished(webView, "https://site.example/install")
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"found\"")
        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
        // Once the domain is confirmed, a 404 on another main-frame URL of the same domain no
        // longer moves the scan.
        webView.client.onReceivedHttpError(webView, request("https://site.example/missing"), notFound)

        assertNull(ShadowToast.getLatestToast())
        assertEquals("https://site.example/install", webView.loadedUrl)
    }

    @Test
    fun pageWithTheCheckerSpanConfirmsTheDomain() {
        appPreferences.edit().putString("last_successful_domain", "https://site3.example").commit()
        CookieManager.getInstance().setCookie("https://site3.example", "xray_session=abc")
        // The saved domain fails and the scan moves to site.example. The session cookie found on
        // site3.example goes along as auth_token=abc.
        webView.client.onReceivedError(webView, request("https://site3.example/install"), networkError)
        assertEquals("https://site.example/install?auth_token=abc", webView.loadedUrl)

        webView.client.onPageFinished(webView, "https://site.example/install")
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"found\"")

        // Confirmation hides the splash and saves the domain without its path. It also sets the
        // session cookie on the confirmed domain.
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.splashOverlay).visibility)
        assertEquals("https://site.example", appPreferences.getString("last_successful_domain", null))
        assertEquals("xray_session=abc", CookieManager.getInstance().getCookie("https://site.example"))
    }
}
