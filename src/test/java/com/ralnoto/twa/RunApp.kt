/*
 * Launches MainActivity the way launchApp does. It prints the Application class, whether the
 * splash is up, its status text and the last URL handed to the WebView. Nothing is asserted, so it
 * passes whatever the app shows.
 */
package com.ralnoto.twa

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the host's part, as a device would, and prints what a person sees. Robolectric
 * loads the manifest, creates the Application (OneSignalApp) and launches MainActivity.
 * Run with `mvn -q test -Dtest=RunApp` (it is outside surefire's default includes).
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun start() {
        // setup takes the activity through create, start and resume, so the splash and the first
        // load are in place before they are read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val splash = activity.requireViewById<View>(R.id.splashOverlay)
        val status = activity.requireViewById<TextView>(R.id.splashStatusText)
        val webView = activity.requireViewById<WebView>(R.id.webView)
        println("Application: ${RuntimeEnvironment.getApplication().javaClass.simpleName}")
        println("Splash shown: ${splash.visibility == View.VISIBLE}")
        println("Splash status: ${status.text}")
        // The shadow only records the URL passed to loadUrl and fetches nothing.
        println("WebView loads: ${shadowOf(webView).lastLoadedUrl}")
    }
}
