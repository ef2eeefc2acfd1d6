/*
 * Plays an <input type=file> through the WebChromeClient that MainActivity installed. The chooser
 * is answered through Robolectric's record of started activities. The same callback serves both
 * rounds. received starts as an empty array, not null, so the cancel round proves that null is
 * actually delivered.
 */
package com.ralnoto.twa

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 11: an <input type=file> opens the system chooser and gets back what was picked. */
@RunWith(RobolectricTestRunner::class)
class FileUploadTest {
    private val activity = launchApp().get()
    private val webView = activity.webView

    /**
     * Multiple mode with an any-type filter. The intent the activity then starts carries
     * ACTION_GET_CONTENT, as checked below.
     */
    private val params = object : FileChooserParams() {
        override fun getMode(): Int = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes(): Array<String> = arrayOf("*/*")
        override fun isCaptureEnabled(): Boolean = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    @Test
    fun chooserHandsBackPickedFilesOrNothingOnCancel() {
        var received: Array<Uri>? = emptyArray()
        val callback = ValueCallback<Array<Uri>?> { received = it }
        val first = Uri.parse("content://files/first.jpg")
        val second = Uri.parse("content://files/second.pdf")

        webView.chromeClient.onShowFileChooser(webView, callback, params)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        // Both picks come back in ClipData with no data URI, the form a multiple selection takes.
        // The page receives them in the same order.
        val picked = Intent().apply { clipData = ClipData.newRawUri("files", first).apply { addItem(ClipData.Item(second)) } }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked)
        assertArrayEquals(arrayOf(first, second), received)

        webView.chromeClient.onShowFileChooser(webView, callback, params)
        // A cancel with no result intent still answers the callback, with null. Without that
        // answer the WebView would not open the chooser for a later <input>.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(received)
    }
}
