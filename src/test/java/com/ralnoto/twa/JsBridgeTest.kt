/*
 * Calls the object MainActivity registered as a JavaScript interface the way page script would: by
 * name, with String arguments, through reflection. startPage is called first each time because the
 * bridge answers according to the page the WebView is on. Outside hosts get empty strings or no
 * dialog.
 */
package com.ralnoto.twa

import android.Manifest
import android.app.Dialog
import android.app.NotificationManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 8: the bridge object the app installs on its WebView as RalnotoNativeBridge. */
@RunWith(RobolectricTestRunner::class)
class JsBridgeTest {
    private val activity = launchApp().get()

    /**
     * Every parameter is typed as String, so getMethod finds only methods whose parameters are all
     * String. isAccessible lets invoke reach members of a class that is not public.
     */
    private fun call(method: String, vararg args: String?): Any? {
        val bridge = shadowOf(activity.webView).getJavascriptInterface("RalnotoNativeBridge")
        val parameters = Array(args.size) { String::class.java }
        return bridge.javaClass.getMethod(method, *parameters).apply { isAccessible = true }.invoke(bridge, *args)
    }

    @Test
    fun getAnswersOwnPagesOnly() {
        activity.webView.startPage("https://site.example/install")
        assertEquals("YOUR_ONESIGNAL_APP_ID", call("get", "onesignal-app-id"))
        assertEquals("false", call("get", "onesignal-permission-request-used"))
        // Unknown and blank names both give an empty string, not null.
        assertEquals("", call("get", "no-such-name"))
        assertEquals("", call("get", " "))

        activity.webView.startPage("https://outside.example/")
        assertEquals("", call("get", "onesignal-app-id"))
    }

    @Test
    fun emitRequestsNotificationPermission() {
        activity.webView.startPage("https://site2.example/install")
        waitFor { call("get", "notification-permission-status") == "granted" }
        // While notifications are allowed, the request is answered at once with granted.
        assertEquals("granted", call("emit", "request-notification-permission", null))

        // The notification manager and the runtime permission are both turned off, so OneSignal's
        // permission turns false.
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(activity.application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        waitFor { call("get", "notification-permission-status") == "denied" }
        // Once denied, the request is passed to OneSignal, and get then reports that flag as true.
        assertEquals("onesignal-requested", call("emit", "request-notification-permission", null))
        assertEquals("true", call("get", "onesignal-permission-request-used"))
    }

    @Test
    fun postEventShowsTheDebugDialogForOwnPagesAndReadableTypes() {
        activity.webView.startPage("https://outside.example/")
        call("postEvent", """{"type":"hello","payload":"hi"}""")
        assertNull(ShadowDialog.getLatestDialog())

        activity.webView.startPage("https://site.example/install")
        // Text that is not JSON shows no dialog and throws nothing into the test.
        call("postEvent", "not json")
        assertNull(ShadowDialog.getLatestDialog())

        call("postEvent", """{"type":"hello","payload":"hi"}""")
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        // The dialog uses the appcompat title view, and the event's payload becomes its message.
        assertEquals("Example Bridge", dialog.requireViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        assertEquals("hi", dialog.requireViewById<TextView>(android.R.id.message).text.toString())
    }
}
