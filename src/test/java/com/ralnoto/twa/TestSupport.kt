/*
 * Helpers shared by the tests. They reach the WebView and its clients through Robolectric shadows.
 * Time moves only when a test moves it: passTime advances the paused main looper's clock, and
 * waitFor idles that looper between real sleeps while OneSignal works on its own threads.
 */
package com.ralnoto.twa

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Launches MainActivity as the app launches it and plays Chromium's part through the clients it set.

internal fun launchApp(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup()

/**
 * Opens the preferences file by the same name the app uses, so a value written here is read at the
 * next launch.
 */
internal val appPreferences: SharedPreferences
    get() = RuntimeEnvironment.getApplication().getSharedPreferences("ralnoto_twa_prefs", Context.MODE_PRIVATE)

internal val MainActivity.webView: WebView get() = requireViewById(R.id.webView)

internal val WebView.client: WebViewClient get() = shadowOf(this).webViewClient

internal val WebView.chromeClient: WebChromeClient get() = shadowOf(this).webChromeClient

/**
 * This is the last URL passed to loadUrl, not what the page ended up showing.
 */
internal val WebView.loadedUrl: String? get() = shadowOf(this).lastLoadedUrl

/**
 * Only the client is told that a page started, and the WebView's own URL does not change.
 */
internal fun WebView.startPage(url: String) = client.onPageStarted(this, url, null)

/** Plays window.open: the page asks for a new window and Chromium hands it the one the app gives. */
internal fun WebView.openWindow(): WebView {
    // onCreateWindow fills the transport. The helper never sends the message, and !! fails the
    // test if no WebView was handed over.
    val transport = WebViewTransport()
    // isDialog is false and isUserGesture is true, as for a window.open after a click.
    chromeClient.onCreateWindow(this, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
    return transport.webView!!
}

/**
 * idleFor moves the paused looper's clock forward and runs every task due in that span, so delayed
 * timers fire without any real waiting.
 */
internal fun passTime(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * By default this is a main-frame GET with a gesture and no redirect. forMainFrame false makes it
 * a sub-resource request.
 */
internal fun request(url: String, forMainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame(): Boolean = forMainFrame
    override fun isRedirect(): Boolean = false
    override fun hasGesture(): Boolean = true
    override fun getMethod(): String = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/**
 * Idles the main looper until [done] holds or 10 s pass: OneSignal polls the permission each
 * second on its own threads.
 */
internal fun waitFor(done: () -> Boolean) {
    // Uses the wall clock, not the looper clock, because the awaited work runs on real threads.
    // Each pass sleeps 20 ms, then runs what those threads posted to the main looper.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
