/*
 * Checks where links go by calling the installed clients directly and counting the children of the
 * WebView container. Child 0 is the main WebView, and each overlay is added after it. The close
 * button shows once an overlay has started a page. Back uses history first, then closes the top
 * overlay, then leaves.
 */
package com.ralnoto.twa

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 5, 6 and 7: overlay tabs, other schemes and the back button. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val activity = launchApp().get()
    private val webView = activity.webView
    private val container = activity.requireViewById<FrameLayout>(R.id.webViewContainer)
    private val closeButton = activity.requireViewById<View>(R.id.closeOverlayTabsButton)

    private fun back() = activity.onBackPressedDispatcher.onBackPressed()

    @Test
    fun outsideLinksOpenOverlaysThatTheCloseButtonCloses() {
        // false lets the main WebView load the link itself. site3.example is one of the app's
        // domains, so no overlay is added.
        assertFalse(webView.client.shouldOverrideUrlLoading(webView, request("https://site3.example/news")))
        assertEquals(1, container.childCount)

        // true means the app took the URL: the outside host is loaded into a new WebView at index
        // 1.
        assertTrue(webView.client.shouldOverrideUrlLoading(webView, request("https://outside.example/page")))
        val overlay = container.getChildAt(1) as WebView
        assertEquals("https://outside.example/page", overlay.loadedUrl)
        overlay.startPage("https://outside.example/page")
        assertEquals(View.VISIBLE, closeButton.visibility)

        // window.open adds a third child. One click of the close button then removes both
        // overlays, not just the top one.
        webView.openWindow().startPage("https://outside.example/popup")
        assertEquals(3, container.childCount)
        closeButton.performClick()
        assertEquals(1, container.childCount)
        assertEquals(View.GONE, closeButton.visibility)
    }

    @Test
    fun windowOpenAndCloseAddAndRemoveAnOverlay() {
        val overlay = webView.openWindow()
        assertEquals(overlay, container.getChildAt(1))

        // A page closing its own window removes that overlay too.
        overlay.chromeClient.onCloseWindow(overlay)
        assertEquals(1, container.childCount)
    }

    @Test
    fun otherSchemesStartAViewIntent() {
        // A tel: URL is loaded by no WebView. It is started as ACTION_VIEW with the URL as its
        // data.
        assertTrue(webView.client.shouldOverrideUrlLoading(webView, request("tel:+100200300")))

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("tel:+100200300"), intent.data)
    }

    @Test
    fun backGoesBackThenClosesTheOverlayThenLeaves() {
        shadowOf(webView).setCanGoBack(true)
        back()
        // With history, back calls goBack exactly once.
        assertEquals(1, shadowOf(webView).goBackInvocations)

        shadowOf(webView).setCanGoBack(false)
        webView.openWindow()
        // Without history, back removes the overlay and the activity stays open. The next back
        // finishes it.
        back()
        assertEquals(1, container.childCount)
        assertFalse(activity.isFinishing)

        back()
        assertTrue(activity.isFinishing)
    }
}
