/*
 * Plays pages' permission requests through the WebChromeClient. Android's runtime prompts are
 * answered by calling onRequestPermissionsResult with the request Robolectric recorded. Requests
 * from the app's own domain go to Android. Outside origins are asked of the person in an
 * AlertDialog and get only permissions the app already holds.
 */
package com.ralnoto.twa

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.onesignal.OneSignal
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 9 and 10: notification permission changes reach the pages; pages' permission requests. */
@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val activity = launchApp().get()
    private val webView = activity.webView

    /**
     * Records what the client does: granted stays null until grant is called, and denied turns
     * true on deny. The origin defaults to the app's first domain.
     */
    private class PageRequest(
        private val wanted: Array<String>,
        private val origin: String = "https://site.example/"
    ) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources(): Array<String> = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    /**
     * Answers the last runtime request with the activity's own request code and permission list.
     * The results line up with that list by position.
     */
    private fun answerAndroid(vararg results: Int) {
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
    }

    @Test
    fun notificationPermissionChangeFiresTheEventInEveryWebView() {
        val overlay = webView.openWindow()
        // Waiting until OneSignal reports the permission as granted makes the later denial a real
        // change for it to notice.
        waitFor { OneSignal.Notifications.permission }

        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(activity.application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Looks only at the last script each view evaluated. orEmpty turns a view that ran no
        // script into a false result.
        val fired = { view: WebView -> shadowOf(view).lastEvaluatedJavascript.orEmpty().contains("ralnoto-onesignal-permission-changed") }
        waitFor { fired(webView) && fired(overlay) }

        for (view in listOf(webView, overlay)) {
            // The event carries the new state as JSON, with permission set to false.
            assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("\"permission\":false"))
        }
    }

    private fun cameraRequestAnswered(androidAnswer: Int): PageRequest {
        val request = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        webView.chromeClient.onPermissionRequest(request)
        // A video capture request turns into a runtime request for CAMERA, because the camera is
        // not held yet.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerAndroid(androidAnswer)
        return request
    }

    @Test
    fun cameraRequestIsGrantedWhenAndroidGrants() {
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), cameraRequestAnswered(PERMISSION_GRANTED).granted)
    }

    @Test
    fun cameraRequestIsDeniedWhenAndroidRefuses() {
        val request = cameraRequestAnswered(PERMISSION_DENIED)
        assertNull(request.granted)
        // Android's refusal is passed on as a deny, so the page request does not stay unanswered.
        assertTrue(request.denied)
    }

    private fun answerDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Runs whatever the click posted to the main looper before the test checks the request.
        passTime(0)
    }

    @Test
    fun heldPermissionsGoToOutsidePagesOnlyWhenThePersonAllows() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val ownPage = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        // With the permission already held, the app's own domain is granted at once, without a
        // dialog or a runtime request.
        webView.chromeClient.onPermissionRequest(ownPage)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), ownPage.granted)

        val outsidePage = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), "https://video.example/")
        // The outside origin gets no answer until the dialog is answered, and the negative button
        // denies it.
        webView.chromeClient.onPermissionRequest(outsidePage)
        assertNull(outsidePage.granted)
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(outsidePage.denied)

        var answer: Pair<String, Boolean>? = null
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answer = origin to allow }
        // Geolocation from an outside origin goes through the same dialog. The callback then
        // receives the origin unchanged with allow true.
        webView.chromeClient.onGeolocationPermissionsShowPrompt("https://maps.example/", callback)
        assertNull(answer)
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("https://maps.example/" to true, answer)
    }

    @Test
    fun geolocationPromptGetsTheLocationAnswer() {
        var answer: Pair<String, Boolean>? = null
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answer = origin to allow }
        webView.chromeClient.onGeolocationPermissionsShowPrompt("https://site.example", callback)
        // Android answers two permissions, the first denied and the second granted, and the page
        // is still allowed. One grant of the pair is enough.
        answerAndroid(PERMISSION_DENIED, PERMISSION_GRANTED)

        assertEquals("https://site.example" to true, answer)
    }
}
