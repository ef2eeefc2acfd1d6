// Stand-in for a part of the host: the WebView provider behind ServiceWorkerController, which
// Robolectric does not have (its getInstance() throws there). A Robolectric shadow, registered
// for every test and the start in src/test/resources/robolectric.properties. It keeps the
// service worker settings and client that the app sets; it runs no service worker.
package com.ralnoto.twa.stubs

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.WebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        private val controller = object : ServiceWorkerController() {
            private var client: ServiceWorkerClient? = null
            private val settings = object : ServiceWorkerWebSettings() {
                private var mode = WebSettings.LOAD_DEFAULT
                private var contentAccess = true
                private var fileAccess = true
                private var blockLoads = false

                override fun setCacheMode(mode: Int) { this.mode = mode }
                override fun getCacheMode(): Int = mode
                override fun setAllowContentAccess(allow: Boolean) { contentAccess = allow }
                override fun getAllowContentAccess(): Boolean = contentAccess
                override fun setAllowFileAccess(allow: Boolean) { fileAccess = allow }
                override fun getAllowFileAccess(): Boolean = fileAccess
                override fun setBlockNetworkLoads(flag: Boolean) { blockLoads = flag }
                override fun getBlockNetworkLoads(): Boolean = blockLoads
            }

            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = settings
            // The client is only stored and never receives a call. The WebView's own controller
            // hands it service worker resource requests through shouldInterceptRequest.
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) { this.client = client }
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}
