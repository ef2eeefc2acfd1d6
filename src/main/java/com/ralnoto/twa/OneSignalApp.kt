package com.ralnoto.twa

import android.app.Application
import android.util.Log
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel

class OneSignalApp : Application() {
    override fun onCreate() {
        super.onCreate()

        val oneSignalAppId = BuildConfig.ONESIGNAL_APP_ID
        // Blank or whitespace-only IDs skip OneSignal setup; super.onCreate has already run, so
        // startup continues.
        if (oneSignalAppId.isBlank()) {
            Log.w(TAG, "OneSignal is disabled: ONESIGNAL_APP_ID is empty.")
            return
        }

        // Set before init so initialization logging is silenced too.
        OneSignal.Debug.logLevel = LogLevel.NONE
        OneSignal.initWithContext(this, oneSignalAppId)
    }

    companion object {
        private const val TAG = "RalnotoOneSignal"
    }
}
