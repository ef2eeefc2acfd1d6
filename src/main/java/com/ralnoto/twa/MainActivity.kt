/*
 * Hosts a web app in a single activity by loading it into a root WebView. The root WebView works
 * through a rotating list of domains: it starts with the domain that last worked and moves to the
 * next one on a timeout, a main-frame load error, or a page that lacks a marker element. A domain
 * is confirmed once the marker is found, and that domain is then saved to preferences and receives
 * the previous domain's cookies. Main-frame links to hosts outside the list, and windows the page
 * opens, go into WebViews stacked on top of the root. Every WebView gets a JavaScript bridge for
 * notification permission and OneSignal values. Web permission, geolocation and file-chooser
 * requests park their callbacks in fields until an activity-result launcher answers them.
 */
package com.ralnoto.twa

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.onesignal.OneSignal
import com.onesignal.notifications.IPermissionObserver
import com.ralnoto.twa.databinding.ActivityMainBinding
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * All domain timeouts and checker polls are posted on this main-thread handler, and onDestroy
     * clears every pending callback on it in one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lazy, so nothing reads the preferences file until onCreate first asks for the last
     * successful domain and the OneSignal request flag.
     */
    private val appPreferences: SharedPreferences by lazy {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
    }

    /**
     * Holds the page's file-chooser callback between onShowFileChooser and the launcher result.
     * Every stored callback is answered exactly once, with null when it is replaced, cancelled or
     * the activity is destroyed.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds a web permission request while the runtime permission dialog is open. It takes
     * precedence over a pending geolocation prompt when the shared launcher returns.
     */
    private var pendingWebPermissionRequest: PermissionRequest? = null
    private var pendingGeolocationCallback: GeolocationPermissions.Callback? = null
    private var pendingGeolocationOrigin: String? = null
    /**
     * Read from preferences in onCreate and rewritten on each confirmation. It sets the first
     * domain of a scan, is the source for copied cookies and is one candidate URL for the auth
     * token.
     */
    private var lastSuccessfulDomainUrl: String? = null
    /**
     * Mirrors the stored flag so the bridge's get call can report it without reading preferences.
     */
    private var oneSignalPermissionRequestUsed: Boolean = false
    /**
     * This is an index into DOMAIN_URLS, not into currentDomainOrder; currentDomainOrderPosition
     * is the index into the order list.
     */
    private var currentDomainIndex: Int = 0
    /**
     * Set only by the root WebView's onPageFinished; while it is true the timeout runnable does
     * nothing.
     */
    private var pageLoaded: Boolean = false
    /**
     * Set the moment a switch to the next domain is decided, so a timeout, a load error and a
     * missing marker cannot each advance the scan for the same attempt.
     */
    private var fallbackTriggered: Boolean = false
    /**
     * Makes shouldInterceptRequest cancel the timeout only for the first main-frame request to the
     * current host in each attempt.
     */
    private var mainDocumentRequestSeen: Boolean = false
    private var shouldShowLaunchSplash: Boolean = false
    /**
     * Generation counter for checker polls: it is bumped on every new attempt and every root page
     * start, and a poll carrying an older value stops.
     */
    private var currentDomCheckToken: Long = 0L
    /**
     * True once the marker check passes; after that, errors on the current host no longer switch
     * domains.
     */
    private var currentDomainConfirmed: Boolean = false
    private var splashPulseAnimator: ObjectAnimator? = null
    /**
     * A permutation of DOMAIN_URLS indices, rebuilt by startDomainScan so that the last successful
     * domain comes first.
     */
    private var currentDomainOrder: List<Int> = DOMAIN_URLS.indices.toList()
    private var currentDomainOrderPosition: Int = 0
    /**
     * Stack of overlay WebViews; the last entry is the visible one and receives back presses.
     */
    private val overlayWebViews = mutableListOf<WebView>()
    /**
     * Lets page callbacks find the bridge of a given WebView to update its pageUrl; entries are
     * removed when an overlay is destroyed.
     */
    private val appBridges = mutableMapOf<WebView, RalnotoJsBridge>()

    /**
     * Registered in onCreate and removed in onDestroy, both only when OneSignal is enabled. It
     * keeps the push opt-in in step with the permission and tells every page about the change.
     */
    private val oneSignalPermissionObserver = object : IPermissionObserver {
        override fun onNotificationPermissionChange(permission: Boolean) {
            syncOneSignalPushSubscriptionState()
            dispatchOneSignalPermissionChangedEvent(permission)
        }
    }

    /**
     * Shared by web permission requests and geolocation prompts. The callback answers whichever of
     * the two is pending, checking the web request first and returning once it is handled.
     */
    private val requestPermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionResults ->
            pendingWebPermissionRequest?.let { request ->
                pendingWebPermissionRequest = null
                // Every requested runtime permission must be granted. The grant then covers all
                // resources the page asked for, including ones that needed no runtime permission.
                if (permissionResults.all { it.value }) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
                return@registerForActivityResult
            }

            if (pendingGeolocationCallback != null) {
                // Geolocation counts as granted if either fine or coarse location was granted; for
                // example, a user who allows only approximate location still gets a grant.
                val granted = permissionResults[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                    permissionResults[Manifest.permission.ACCESS_COARSE_LOCATION] == true
                finalizeGeolocationRequest(granted)
            }
        }

    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = filePathCallback
            filePathCallback = null
            if (callback == null) {
                return@registerForActivityResult
            }
            if (result.resultCode != Activity.RESULT_OK) {
                callback.onReceiveValue(null)
                return@registerForActivityResult
            }
            val data = result.data
            // A multi-select result arrives in clipData and a single pick in data. If neither is
            // present, the page gets an empty array rather than null.
            val uris = when {
                data?.clipData != null -> {
                    val clip = data.clipData!!
                    Array(clip.itemCount) { index -> clip.getItemAt(index).uri }
                }
                data?.data != null -> arrayOf(data.data!!)
                else -> emptyArray()
            }
            callback.onReceiveValue(uris)
        }

    /**
     * Only shows a toast on grant; the bridge caller was already told "android-requested"
     * synchronously and learns the outcome by asking again.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                Toast.makeText(this, "Notifications enabled", Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * Fires DOMAIN_TIMEOUT_MS after an attempt starts unless it is cancelled first. The flag check
     * turns a late run after success or after another fallback into a no-op.
     */
    private val loadTimeoutRunnable = Runnable {
        if (!pageLoaded && !fallbackTriggered) {
            fallbackTriggered = true
            binding.webView.stopLoading()
            loadNextDomain("Timeout on ${domainHostAt(currentDomainIndex)}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The splash only appears on a fresh launch; an activity recreated from saved state skips
        // it.
        shouldShowLaunchSplash = savedInstanceState == null
        if (!shouldShowLaunchSplash) {
            hideSplash()
        }

        lastSuccessfulDomainUrl = appPreferences.getString(PREF_LAST_SUCCESSFUL_DOMAIN, null)
        oneSignalPermissionRequestUsed = appPreferences.getBoolean(
            PREF_ONESIGNAL_PERMISSION_REQUEST_USED,
            false
        )
        // Registering the observer requires that binding already exists, because the observer's
        // event dispatch reads binding.
        if (isOneSignalEnabled()) {
            OneSignal.Notifications.addPermissionObserver(oneSignalPermissionObserver)
        }

        configureSystemBars()
        configureWebView()
        setupOverlayCloseButton()
        setupBackNavigation()

        // A fresh start scans domains. A restore reuses the saved WebView history and skips the
        // scan, but falls back to scanning when no WebView bundle was saved.
        if (savedInstanceState == null) {
            startDomainScan()
        } else {
            val savedWebState = savedInstanceState.getBundle(WEBVIEW_STATE)
            if (savedWebState != null) {
                binding.webView.restoreState(savedWebState)
                binding.progressBar.visibility = View.GONE
                hideSplash()
                updateDebugUrl(binding.webView.url)
                // domainIndexForUrl returns -1 for a host outside the list, which is clamped to 0
                // so later lookups into DOMAIN_URLS stay in range.
                currentDomainIndex = domainIndexForUrl(binding.webView.url).coerceAtLeast(0)
            } else {
                startDomainScan()
            }
        }
    }

    /**
     * Only the root WebView's history is saved; overlays are not recreated after a configuration
     * change.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val webState = Bundle()
        binding.webView.saveState(webState)
        outState.putBundle(WEBVIEW_STATE, webState)
    }

    override fun onResume() {
        super.onResume()
        // Overlays are resumed along with the root, and the push opt-in is resynced in case the
        // notification permission changed while the activity was paused.
        allWebViews().forEach { it.onResume() }
        syncOneSignalPushSubscriptionState()
    }

    override fun onPause() {
        allWebViews().forEach { it.onPause() }
        super.onPause()
    }

    override fun onDestroy() {
        // Pending timeouts and polls are removed first so none of them runs against a destroyed
        // WebView. Then every pending web callback is answered so the page is not left waiting.
        handler.removeCallbacksAndMessages(null)
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        pendingWebPermissionRequest?.deny()
        pendingWebPermissionRequest = null
        finalizeGeolocationRequest(false)
        if (isOneSignalEnabled()) {
            OneSignal.Notifications.removePermissionObserver(oneSignalPermissionObserver)
        }
        // Iterates over a copy because destroyOverlayWebView only removes the bridge entry; the
        // list itself is cleared afterwards.
        overlayWebViews.toList().forEach { destroyOverlayWebView(it) }
        overlayWebViews.clear()
        appBridges.clear()
        binding.webView.stopLoading()
        binding.webView.destroy()
        super.onDestroy()
    }

    /**
     * Back goes through history in the active WebView first, then closes the top overlay, and only
     * then falls through to the default behaviour.
     */
    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val webView = activeWebView()
                if (webView.canGoBack()) {
                    webView.goBack()
                    return
                }
                if (overlayWebViews.isNotEmpty()) {
                    closeOverlayWebView(webView)
                    return
                }
                // The callback disables itself before re-dispatching so that the re-dispatched
                // press reaches the default handler instead of this callback again.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })
    }

    /**
     * Both system bars use the chrome colour with non-light appearance, so their icons are drawn
     * light on top of it.
     */
    private fun configureSystemBars() {
        val chromeColor = Color.parseColor(CHROME_COLOR_HEX)
        window.statusBarColor = chromeColor
        window.navigationBarColor = chromeColor
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
    }

    private fun setupOverlayCloseButton() {
        binding.closeOverlayTabsButton.setOnClickListener {
            closeAllOverlayWebViews()
        }
        updateOverlayCloseButtonVisibility()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        configureWebView(binding.webView, isRootWebView = true)
    }

    /**
     * Used for the root and for every overlay. The cookie and service-worker settings are
     * process-wide, so each call reapplies them. The bridge is installed before the clients are
     * attached, so the first page already sees it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(webView: WebView, isRootWebView: Boolean) {
        webView.apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            setBackgroundColor(Color.parseColor(CHROME_COLOR_HEX))

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                loadsImagesAutomatically = true
                useWideViewPort = true
                loadWithOverviewMode = true
                allowFileAccess = true
                allowContentAccess = true
                mediaPlaybackRequiresUserGesture = false
                javaScriptCanOpenWindowsAutomatically = true
                setSupportMultipleWindows(true)
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                cacheMode = WebSettings.LOAD_DEFAULT
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    safeBrowsingEnabled = true
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    isAlgorithmicDarkeningAllowed = false
                }
            }

            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(this, true)

            val serviceWorkerController = ServiceWorkerController.getInstance()
            val serviceWorkerSettings = serviceWorkerController.serviceWorkerWebSettings
            serviceWorkerSettings.allowContentAccess = true
            serviceWorkerSettings.allowFileAccess = true
            serviceWorkerSettings.blockNetworkLoads = false
            serviceWorkerSettings.cacheMode = WebSettings.LOAD_DEFAULT
            // An empty ServiceWorkerClient keeps the base behaviour of not intercepting
            // service-worker requests.
            serviceWorkerController.setServiceWorkerClient(object : ServiceWorkerClient() {})

            WebView.setWebContentsDebuggingEnabled(false)
            installAppBridge(this)

            // The isRootWebView flag decides whether this client takes part in the domain scan or
            // only tracks overlay state.
            webViewClient = RalnotoWebViewClient(isRootWebView)
            webChromeClient = RalnotoWebChromeClient()
        }
    }

    /**
     * Each WebView gets its own bridge, whose pageUrl starts as the WebView's current URL (null
     * for a new one). Where document-start scripts are supported, the bootstrap runs before page
     * scripts, but only on origins in DOMAIN_URLS.
     */
    @SuppressLint("JavascriptInterface")
    private fun installAppBridge(webView: WebView) {
        val bridge = RalnotoJsBridge()
        bridge.pageUrl = webView.url
        appBridges[webView] = bridge
        webView.addJavascriptInterface(bridge, NATIVE_JS_INTERFACE_NAME)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                bridgeBootstrapScript(),
                DOMAIN_URLS.toSet()
            )
        }
    }

    /**
     * Used where document-start scripts are unavailable; it runs on every page start and finish.
     * The window flag inside the script keeps it from installing twice in one document.
     */
    private fun injectAppBridgeFallback(webView: WebView) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            return
        }
        webView.evaluateJavascript(bridgeBootstrapScript(), null)
    }

    /**
     * Exposes window.TWA with emit and get. emit prefers the native emit method, which takes the
     * payload as a string. Otherwise it sends a {type, payload} JSON envelope through postEvent.
     * Any exception comes back as false. For example, TWA.emit('request-notification-permission')
     * reaches emit(name, null) and returns a status string.
     */
    private fun bridgeBootstrapScript(): String {
        return """
            (function() {
                if (window.__ralnotoAppBridgeInstalled) return;
                window.__ralnotoAppBridgeInstalled = true;
                window.__RALNOTO_ANDROID_APP__ = true;
                window.isRalnotoAndroidApp = true;

                var nativeBridge = window.$NATIVE_JS_INTERFACE_NAME;
                var serializePayload = function(payload) {
                    if (payload === undefined || payload === null) return null;
                    if (typeof payload === 'string') return payload;
                    try {
                        return JSON.stringify(payload);
                    } catch (error) {
                        return String(payload);
                    }
                };
                var emitToNative = function(eventName, payload) {
                    if (!nativeBridge) return false;
                    try {
                        if (typeof nativeBridge.emit === 'function') {
                            return nativeBridge.emit(String(eventName || ''), serializePayload(payload));
                        }
                        if (typeof nativeBridge.postEvent !== 'function') return false;
                        nativeBridge.postEvent(JSON.stringify({
                            type: String(eventName || ''),
                            payload: payload === undefined ? null : payload
                        }));
                        return true;
                    } catch (error) {
                        return false;
                    }
                };
                var getFromNative = function(name) {
                    if (!nativeBridge || typeof nativeBridge.get !== 'function') return false;
                    try {
                        return nativeBridge.get(String(name || ''));
                    } catch (error) {
                        return false;
                    }
                };

                window.TWA = {
                    active: !!nativeBridge,
                    emit: emitToNative,
                    get: getFromNative
                };

                window.dispatchEvent(new CustomEvent('$BRIDGE_READY_EVENT', {
                    detail: {
                        platform: 'android',
                        isAndroidApp: !!nativeBridge,
                        active: !!nativeBridge
                    }
                }));
            })();
        """.trimIndent()
    }

    /**
     * Bridge calls arrive off the UI thread, so the dialog is built on it, and it is skipped when
     * the activity is finishing.
     */
    private fun showBridgeDebugDialog(message: String?) {
        val dialogMessage = if (message.isNullOrBlank()) DEFAULT_BRIDGE_DEBUG_MESSAGE else message
        runOnUiThread {
            if (isFinishing || isDestroyed) {
                return@runOnUiThread
            }
            AlertDialog.Builder(this)
                .setTitle(BRIDGE_DEBUG_DIALOG_TITLE)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    /**
     * Returns an empty string for null, blank or malformed JSON and for a missing type, since
     * optString yields an empty string for absent keys.
     */
    private fun parseBridgeEventType(rawEvent: String?): String {
        if (rawEvent.isNullOrBlank()) {
            return ""
        }
        return runCatching {
            JSONObject(rawEvent).optString("type").trim()
        }.getOrDefault("")
    }

    /**
     * Non-string payloads are turned back into JSON text. For example,
     * {"type":"x","payload":{"a":1}} yields {"a":1}, while a null or absent payload yields null.
     */
    private fun parseBridgeEventPayload(rawEvent: String?): String? {
        if (rawEvent.isNullOrBlank()) {
            return null
        }
        return runCatching {
            val json = JSONObject(rawEvent)
            when (val payload = json.opt("payload")) {
                null, JSONObject.NULL -> null
                is String -> payload
                else -> payload.toString()
            }
        }.getOrNull()
    }

    /**
     * Starts at position 0 of a freshly built order, so a new scan always tries the last
     * successful domain first.
     */
    private fun startDomainScan() {
        currentDomainOrder = buildDomainOrder(lastSuccessfulDomainUrl)
        currentDomainOrderPosition = 0
        currentDomainIndex = currentDomainOrder.firstOrNull() ?: 0
        loadCurrentDomain()
    }

    /**
     * Resets all per-attempt flags and bumps the token so polls from the previous attempt stop. It
     * then loads the current domain's install path and arms the timeout.
     */
    private fun loadCurrentDomain() {
        pageLoaded = false
        fallbackTriggered = false
        currentDomainConfirmed = false
        mainDocumentRequestSeen = false
        nextDomCheckToken()
        binding.progressBar.visibility = View.VISIBLE
        if (shouldShowLaunchSplash) {
            showSplash()
        } else {
            hideSplash()
        }
        val initialUrl = buildCurrentDomainUrlWithAuthToken()
        updateSplashStatus()
        updateDebugUrl(initialUrl)
        binding.webView.loadUrl(initialUrl)
        scheduleDomainTimeout()
    }

    /**
     * The position wraps around. With six domains, position 5 advances to 0, so the scan keeps
     * cycling rather than stopping after the last domain.
     */
    private fun loadNextDomain(reason: String) {
        handler.removeCallbacks(loadTimeoutRunnable)
        currentDomainOrderPosition = (currentDomainOrderPosition + 1) % currentDomainOrder.size
        currentDomainIndex = currentDomainOrder[currentDomainOrderPosition]
        Toast.makeText(this, reason, Toast.LENGTH_SHORT).show()
        loadCurrentDomain()
    }

    /**
     * Moves the last successful domain to the front and keeps the rest in list order. With six
     * domains and a last success at index 3, the order is 3, 0, 1, 2, 4, 5. An unknown or null URL
     * gives the plain list order.
     */
    private fun buildDomainOrder(lastSuccessfulDomainUrl: String?): List<Int> {
        val lastSuccessfulIndex = domainIndexForUrl(lastSuccessfulDomainUrl)
        if (lastSuccessfulIndex < 0) {
            return DOMAIN_URLS.indices.toList()
        }
        return buildList {
            add(lastSuccessfulIndex)
            addAll(DOMAIN_URLS.indices.filter { it != lastSuccessfulIndex })
        }
    }

    private fun scheduleDomainTimeout() {
        handler.removeCallbacks(loadTimeoutRunnable)
        handler.postDelayed(loadTimeoutRunnable, DOMAIN_TIMEOUT_MS)
    }

    /**
     * Switches only for errors on the current domain's host before confirmation, so errors after a
     * redirect to another host or after the marker check passed are ignored.
     */
    private fun maybeSwitchDomain(mainFrameUrl: String?) {
        if (currentDomainConfirmed || fallbackTriggered || mainFrameUrl.isNullOrBlank() || !isCurrentDomainUrl(mainFrameUrl)) {
            return
        }
        fallbackTriggered = true
        loadNextDomain("Domain error: ${domainHostFromUrl(mainFrameUrl)}")
    }

    /**
     * Compares lowercase hosts; an unparseable or hostless URL never matches.
     */
    private fun isCurrentDomainUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) {
            return false
        }
        val host = runCatching { Uri.parse(url).host?.lowercase() }.getOrNull()
        return host == domainHostAt(currentDomainIndex)
    }

    private fun currentDomainUrl(): String = DOMAIN_URLS[currentDomainIndex]

    /**
     * Returns an empty string for an index out of range or an entry without a host, instead of
     * throwing.
     */
    private fun domainHostAt(index: Int): String {
        return runCatching { Uri.parse(DOMAIN_URLS[index]).host?.lowercase().orEmpty() }.getOrDefault("")
    }

    private fun domainHostFromUrl(url: String?): String {
        return runCatching { Uri.parse(url).host?.lowercase().orEmpty() }.getOrDefault("")
    }

    /**
     * Matches on host only, ignoring scheme and path; returns -1 when no listed host matches.
     */
    private fun domainIndexForUrl(url: String?): Int {
        val targetHost = domainHostFromUrl(url)
        return DOMAIN_URLS.indexOfFirst { domainHostFromUrl(it) == targetHost }
    }

    /**
     * For example, at position 0 of six domains the text reads "Trying domain 1 of 6: " followed
     * by the host.
     */
    private fun updateSplashStatus() {
        val attempt = currentDomainOrderPosition + 1
        val total = currentDomainOrder.size
        val domain = domainHostAt(currentDomainIndex)
        binding.splashStatusText.text = "Trying domain $attempt of $total: $domain"
    }

    /**
     * With OneSignal enabled, it records that a request was made and asks OneSignal in a
     * main-thread coroutine. It returns at once, before the user answers. Without OneSignal,
     * Android below 13 needs no runtime permission; otherwise the system dialog is launched.
     */
    private fun requestNotificationPermission(): String {
        if (isOneSignalEnabled()) {
            if (notificationPermissionStatus() == BRIDGE_PERMISSION_STATUS_GRANTED) {
                return BRIDGE_PERMISSION_STATUS_GRANTED
            }

            persistOneSignalPermissionRequestUsed(true)
            CoroutineScope(Dispatchers.Main).launch {
                OneSignal.Notifications.requestPermission(true)
                syncOneSignalPushSubscriptionState()
            }
            return BRIDGE_PERMISSION_STATUS_ONESIGNAL_REQUESTED
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return BRIDGE_PERMISSION_STATUS_GRANTED
        }
        if (hasNotificationPermission()) {
            return BRIDGE_PERMISSION_STATUS_GRANTED
        }
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        return BRIDGE_PERMISSION_STATUS_ANDROID_REQUESTED
    }

    /**
     * Normally returns the status read after the request. When the permission was denied and is
     * still denied on Android 13 or later, it returns the request status instead, for example
     * "android-requested", so the page can tell that a prompt is pending.
     */
    private fun requestNotificationPermissionFromBridge(): String {
        val previousStatus = notificationPermissionStatus()
        val requestStatus = requestNotificationPermission()
        val currentStatus = notificationPermissionStatus()
        if (
            previousStatus == BRIDGE_PERMISSION_STATUS_DENIED &&
            currentStatus == BRIDGE_PERMISSION_STATUS_DENIED &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ) {
            return requestStatus
        }
        return currentStatus
    }

    /**
     * Reports OneSignal's view of the permission when OneSignal is enabled and the platform check
     * otherwise, always as "granted" or "denied".
     */
    private fun notificationPermissionStatus(): String {
        val isGranted = if (isOneSignalEnabled()) {
            OneSignal.Notifications.permission
        } else {
            hasNotificationPermission()
        }
        return if (isGranted) {
            BRIDGE_PERMISSION_STATUS_GRANTED
        } else {
            BRIDGE_PERMISSION_STATUS_DENIED
        }
    }

    /**
     * Returns "true" or "false" as text, or "none" when OneSignal is not configured.
     */
    private fun oneSignalPermissionStatus(): String {
        if (!isOneSignalEnabled()) {
            return BRIDGE_ONESIGNAL_VALUE_NONE
        }
        return OneSignal.Notifications.permission.toString()
    }

    /**
     * OneSignal counts as enabled when the build carries a non-blank app id; every OneSignal call
     * in this class is gated on this check.
     */
    private fun isOneSignalEnabled(): Boolean = BuildConfig.ONESIGNAL_APP_ID.isNotBlank()

    private fun persistOneSignalPermissionRequestUsed(value: Boolean) {
        oneSignalPermissionRequestUsed = value
        appPreferences
            .edit()
            .putBoolean(PREF_ONESIGNAL_PERMISSION_REQUEST_USED, value)
            .apply()
    }

    /**
     * Keeps the push subscription opted in exactly while notifications are permitted, and opted
     * out otherwise.
     */
    private fun syncOneSignalPushSubscriptionState() {
        if (!isOneSignalEnabled()) {
            return
        }

        if (OneSignal.Notifications.permission) {
            OneSignal.User.pushSubscription.optIn()
            return
        }

        OneSignal.User.pushSubscription.optOut()
    }

    /**
     * Blank or missing identifiers are reported as "none", so the page never receives an empty
     * value from these getters.
     */
    private fun oneSignalSubscriptionId(): String {
        if (!isOneSignalEnabled()) {
            return BRIDGE_ONESIGNAL_VALUE_NONE
        }

        return OneSignal.User.pushSubscription.id.ifBlank { BRIDGE_ONESIGNAL_VALUE_NONE }
    }

    private fun oneSignalUserId(): String {
        if (!isOneSignalEnabled()) {
            return BRIDGE_ONESIGNAL_VALUE_NONE
        }

        return OneSignal.User.onesignalId?.ifBlank { null } ?: BRIDGE_ONESIGNAL_VALUE_NONE
    }

    private fun oneSignalPushToken(): String {
        if (!isOneSignalEnabled()) {
            return BRIDGE_ONESIGNAL_VALUE_NONE
        }

        return OneSignal.User.pushSubscription.token?.ifBlank { null } ?: BRIDGE_ONESIGNAL_VALUE_NONE
    }

    /**
     * The detail object is embedded as a JSON literal and the event name as a quoted JSON string.
     * The event goes to the root and to every overlay.
     */
    private fun dispatchOneSignalPermissionChangedEvent(permission: Boolean) {
        if (!::binding.isInitialized) {
            return
        }

        val detail = JSONObject().apply {
            put("permission", permission)
            put("status", oneSignalPermissionStatus())
        }
        val script = """
            (function() {
                window.dispatchEvent(new CustomEvent(${JSONObject.quote(BRIDGE_ONESIGNAL_PERMISSION_CHANGED_EVENT)}, {
                    detail: $detail
                }));
            })();
        """.trimIndent()

        runOnUiThread {
            if (isFinishing || isDestroyed) {
                return@runOnUiThread
            }
            allWebViews().forEach { it.evaluateJavascript(script, null) }
        }
    }

    /**
     * The root always comes first, followed by the overlays in stack order.
     */
    private fun allWebViews(): List<WebView> = listOf(binding.webView) + overlayWebViews

    /**
     * The top overlay if there is one; otherwise the root.
     */
    private fun activeWebView(): WebView = overlayWebViews.lastOrNull() ?: binding.webView

    /**
     * Requires an exact host match, so a subdomain of a listed host counts as unknown.
     */
    private fun isKnownRalnotoHost(host: String?): Boolean {
        val normalizedHost = host?.lowercase().orEmpty()
        if (normalizedHost.isBlank()) {
            return false
        }

        return DOMAIN_URLS.any { domainHostFromUrl(it) == normalizedHost }
    }

    private fun isKnownRalnotoUrl(url: String?): Boolean {
        val host = runCatching { Uri.parse(url).host }.getOrNull()
        return isKnownRalnotoHost(host)
    }

    /**
     * Any host outside DOMAIN_URLS opens in an overlay, and so does a URL with no host.
     */
    private fun shouldOpenInOverlay(uri: Uri): Boolean = !isKnownRalnotoHost(uri.host)

    /**
     * Called without a URL for onCreateWindow, where the WebView transport supplies the content,
     * and with a URL for links leaving the listed hosts.
     */
    private fun openOverlayWebView(url: String? = null): WebView {
        val webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        configureWebView(webView, isRootWebView = false)
        binding.webViewContainer.addView(webView)
        overlayWebViews.add(webView)
        updateOverlayCloseButtonVisibility()
        webView.requestFocus(View.FOCUS_DOWN)

        if (!url.isNullOrBlank()) {
            webView.loadUrl(url)
        } else {
            updateDebugUrl(webView.url)
        }

        return webView
    }

    /**
     * Ignores WebViews that are not in the stack, such as the root passed in by onCloseWindow.
     */
    private fun closeOverlayWebView(webView: WebView) {
        if (!overlayWebViews.remove(webView)) {
            return
        }

        destroyOverlayWebView(webView)
        updateOverlayCloseButtonVisibility()

        val nextWebView = activeWebView()
        nextWebView.requestFocus(View.FOCUS_DOWN)
        updateDebugUrl(nextWebView.url)
        binding.progressBar.visibility = View.GONE
    }

    /**
     * The stack is copied and cleared before the overlays are destroyed, so the visibility update
     * that follows sees an empty stack.
     */
    private fun closeAllOverlayWebViews() {
        if (overlayWebViews.isEmpty()) {
            return
        }

        val webViews = overlayWebViews.toList()
        overlayWebViews.clear()
        webViews.forEach(::destroyOverlayWebView)
        updateOverlayCloseButtonVisibility()
        binding.webView.requestFocus(View.FOCUS_DOWN)
        updateDebugUrl(binding.webView.url)
        binding.progressBar.visibility = View.GONE
    }

    /**
     * Removes the bridge entry and detaches the WebView before destroying it; callers are
     * responsible for taking it out of overlayWebViews.
     */
    private fun destroyOverlayWebView(webView: WebView) {
        appBridges.remove(webView)
        binding.webViewContainer.removeView(webView)
        webView.stopLoading()
        webView.webChromeClient = null
        webView.destroy()
    }

    private fun updateOverlayCloseButtonVisibility() {
        binding.closeOverlayTabsButton.visibility =
            if (shouldShowOverlayCloseButton()) View.VISIBLE else View.GONE
    }

    /**
     * The close button shows only while the top overlay displays a host outside the list; a null
     * URL hides it.
     */
    private fun shouldShowOverlayCloseButton(): Boolean {
        if (overlayWebViews.isEmpty()) {
            return false
        }

        val currentUrl = overlayWebViews.lastOrNull()?.url ?: return false
        return !isKnownRalnotoUrl(currentUrl)
    }

    /**
     * Reuses one animator that pulses alpha between 0.35 and 1 every 900 ms, in reverse,
     * indefinitely. It is started when new and resumed when paused.
     */
    private fun showSplash() {
        binding.splashOverlay.visibility = View.VISIBLE
        val animator = splashPulseAnimator ?: ObjectAnimator.ofFloat(
            binding.splashColorImage,
            View.ALPHA,
            0.35f,
            1f
        ).apply {
            duration = 900L
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            splashPulseAnimator = this
        }
        if (!animator.isStarted) {
            animator.start()
        } else if (animator.isPaused) {
            animator.resume()
        }
    }

    /**
     * Alpha is reset to 1 because cancelling may stop the pulse partway through.
     */
    private fun hideSplash() {
        splashPulseAnimator?.cancel()
        binding.splashColorImage.alpha = 1f
        binding.splashOverlay.visibility = View.GONE
    }

    /**
     * After the first confirmation, later domain attempts load without the splash.
     */
    private fun completeLaunchSplash() {
        shouldShowLaunchSplash = false
        hideSplash()
    }

    private fun nextDomCheckToken(): Long {
        currentDomCheckToken += 1
        return currentDomCheckToken
    }

    /**
     * A domain that is already confirmed is not checked again.
     */
    private fun checkHtmlForCheckerSpan(webView: WebView) {
        if (currentDomainConfirmed) {
            return
        }
        scheduleCheckerPoll(webView, currentDomCheckToken, CHECKER_POLL_ATTEMPTS)
    }

    /**
     * "loading" retries without using up an attempt, while "missing" and unrecognised results each
     * use one. With 20 attempts 300 ms apart, a page that never shows the marker switches domains
     * after the 20th "missing", roughly 5.7 s after the first check. A non-HTML document counts as
     * confirmed.
     */
    private fun scheduleCheckerPoll(webView: WebView, domToken: Long, attemptsLeft: Int) {
        if (fallbackTriggered || attemptsLeft <= 0 || domToken != currentDomCheckToken) {
            return
        }

        val script = """
            (function() {
                var ready = (document.readyState || '').toLowerCase();
                if (ready !== 'complete' && ready !== 'interactive') return 'loading';
                var contentType = (document.contentType || document.mimeType || '').toLowerCase();
                if (contentType.indexOf('text/html') !== 0 && contentType.indexOf('application/xhtml+xml') !== 0) return 'non_html';
                if (document.getElementById('$REQUIRED_CHECKER_ID')) return 'found';
                var html = '';
                try {
                    html = document.documentElement ? (document.documentElement.outerHTML || '') : '';
                } catch (e) {
                    html = '';
                }
                var checkerRegex = /<span[^>]*\bid\s*=\s*(['"]?)${REQUIRED_CHECKER_ID}\1[^>]*>/i;
                return checkerRegex.test(html) ? 'found' : 'missing';
            })();
        """.trimIndent()

        webView.evaluateJavascript(script) { rawResult ->
            if (fallbackTriggered || domToken != currentDomCheckToken) {
                return@evaluateJavascript
            }

            when (parseEvaluateJavascriptResult(rawResult)) {
                "found", "non_html" -> confirmCurrentDomain()
                "missing" -> {
                    if (attemptsLeft == 1) {
                        fallbackTriggered = true
                        loadNextDomain("Missing #$REQUIRED_CHECKER_ID on ${domainHostAt(currentDomainIndex)}")
                    } else {
                        handler.postDelayed(
                            { scheduleCheckerPoll(webView, domToken, attemptsLeft - 1) },
                            CHECKER_POLL_INTERVAL_MS
                        )
                    }
                }
                "loading" -> handler.postDelayed(
                    { scheduleCheckerPoll(webView, domToken, attemptsLeft) },
                    CHECKER_POLL_INTERVAL_MS
                )
                else -> handler.postDelayed(
                    { scheduleCheckerPoll(webView, domToken, attemptsLeft - 1) },
                    CHECKER_POLL_INTERVAL_MS
                )
            }
        }
    }

    /**
     * The cookies are copied before lastSuccessfulDomainUrl is overwritten, because the copy reads
     * that field as its source.
     */
    private fun confirmCurrentDomain() {
        if (currentDomainConfirmed) {
            return
        }
        currentDomainConfirmed = true
        copyCookiesFromLastSuccessfulDomain(currentDomainUrl())
        persistLastSuccessfulDomain(currentDomainUrl())
        completeLaunchSplash()
    }

    /**
     * evaluateJavascript returns JSON text. Wrapping it in an array lets JSONArray parse a bare
     * scalar, so "\"found\"" becomes found. A JSON null comes back as the text "null", and
     * malformed text comes back as an empty string.
     */
    private fun parseEvaluateJavascriptResult(raw: String?): String {
        if (raw.isNullOrBlank()) {
            return ""
        }
        return try {
            JSONArray("[$raw]").opt(0)?.toString() ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * The install path segment is appended to the domain URL. When a session cookie exists, its
     * value is added as the auth query parameter, which appendQueryParameter percent-encodes.
     */
    private fun buildCurrentDomainUrlWithAuthToken(): String {
        val authToken = resolveAuthToken()
        val baseUri = Uri.parse(currentDomainUrl()).buildUpon().appendEncodedPath("install")
        return if (authToken.isNullOrBlank()) {
            baseUri.build().toString()
        } else {
            baseUri
                .appendQueryParameter(AUTH_QUERY_NAME, authToken)
                .build()
                .toString()
        }
    }

    /**
     * Candidates are checked in order: all listed domains first, then the current domain, the
     * root's URL and the last success. Duplicates are removed keeping the first occurrence, and
     * the first non-blank cookie wins.
     */
    private fun resolveAuthToken(): String? {
        val cookieManager = CookieManager.getInstance()

        val candidates = buildList {
            addAll(DOMAIN_URLS)
            add(currentDomainUrl())
            binding.webView.url?.let(::add)
            lastSuccessfulDomainUrl?.let(::add)
        }.distinct()

        for (candidate in candidates) {
            val tokenFromCookie = extractCookieValue(cookieManager.getCookie(candidate), AUTH_COOKIE_NAME)
            if (!tokenFromCookie.isNullOrBlank()) {
                return tokenFromCookie
            }
        }

        return null
    }

    /**
     * getCookie returns only name=value pairs. For example, "a=1; b=2" is set on the target as two
     * cookies, without their original attributes, and then flushed to storage.
     */
    private fun copyCookiesFromLastSuccessfulDomain(targetUrl: String) {
        val sourceUrl = lastSuccessfulDomainUrl ?: return
        if (sourceUrl == targetUrl) {
            return
        }

        val cookieManager = CookieManager.getInstance()
        val sourceCookies = cookieManager.getCookie(sourceUrl).orEmpty()
        if (sourceCookies.isBlank()) {
            return
        }

        sourceCookies
            .split(";")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { cookie ->
                cookieManager.setCookie(targetUrl, cookie)
            }
        cookieManager.flush()
    }

    private fun persistLastSuccessfulDomain(domainUrl: String) {
        lastSuccessfulDomainUrl = domainUrl
        appPreferences.edit().putString(PREF_LAST_SUCCESSFUL_DOMAIN, domainUrl).apply()
    }

    /**
     * The cookie name must match in full, including the "=", so a longer name sharing the same
     * prefix does not match. For example, "a=1; xray_session=abc%20d" yields "abc d". Malformed
     * percent-encoding returns the raw value.
     */
    private fun extractCookieValue(cookieHeader: String?, cookieName: String): String? {
        if (cookieHeader.isNullOrBlank()) {
            return null
        }
        val prefix = "$cookieName="
        val cookiePart = cookieHeader
            .split(";")
            .map { it.trim() }
            .firstOrNull { it.startsWith(prefix) }
            ?: return null

        val encodedValue = cookiePart.substringAfter(prefix)
        if (encodedValue.isBlank()) {
            return null
        }
        return runCatching {
            URLDecoder.decode(encodedValue, StandardCharsets.UTF_8.name())
        }.getOrDefault(encodedValue)
    }

    /**
     * Both fields are cleared before the callback runs. Passing false for retain means the WebView
     * does not remember the answer.
     */
    private fun finalizeGeolocationRequest(granted: Boolean) {
        val callback = pendingGeolocationCallback
        val origin = pendingGeolocationOrigin
        pendingGeolocationCallback = null
        pendingGeolocationOrigin = null
        if (callback != null && origin != null) {
            callback.invoke(origin, granted, false)
        }
    }

    /**
     * Listed hosts are allowed without a prompt. Other origins get a dialog, and dismissing it
     * counts as deny.
     */
    private fun confirmSiteAccess(origin: String, onAnswer: (Boolean) -> Unit) {
        if (isKnownRalnotoUrl(origin)) {
            onAnswer(true)
            return
        }
        AlertDialog.Builder(this)
            .setMessage("Allow $origin to use this permission?")
            .setPositiveButton("Allow") { _, _ -> onAnswer(true) }
            .setNegativeButton("Deny") { _, _ -> onAnswer(false) }
            .setOnCancelListener { onAnswer(false) }
            .show()
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Below Android 13 there is no runtime notification permission, so it counts as granted.
     */
    private fun hasNotificationPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            hasPermission(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Only camera and microphone map to runtime permissions; every other web resource needs none
     * and returns null.
     */
    private fun toAndroidPermission(webPermission: String): String? {
        return when (webPermission) {
            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
            else -> null
        }
    }

    private fun updateDebugUrl(url: String?) = Unit

    /**
     * Page scripts invoke these methods on a WebView background thread. pageUrl is volatile
     * because onPageStarted writes it on the UI thread. Every method first rejects calls made
     * while the page's host is not listed.
     */
    private inner class RalnotoJsBridge {
        @Volatile
        var pageUrl: String? = null

        /**
         * Returns the permission status string for the notification request and an empty string
         * for anything else.
         */
        @JavascriptInterface
        fun emit(name: String?, payload: String?): String {
            if (!isKnownRalnotoUrl(pageUrl)) {
                return ""
            }
            val eventName = name?.trim().orEmpty()
            if (eventName.isBlank()) {
                return ""
            }

            return when (eventName) {
                BRIDGE_EVENT_REQUEST_NOTIFICATION_PERMISSION -> requestNotificationPermissionFromBridge()
                else -> ""
            }
        }

        /**
         * The notification request discards its status here. Any other event type shows the debug
         * dialog with the payload, or with a default message when the payload is blank.
         */
        @JavascriptInterface
        fun postEvent(rawEvent: String?) {
            if (!isKnownRalnotoUrl(pageUrl)) {
                return
            }
            val eventType = parseBridgeEventType(rawEvent)
            if (eventType.isBlank()) {
                return
            }

            when (eventType) {
                BRIDGE_EVENT_REQUEST_NOTIFICATION_PERMISSION -> requestNotificationPermissionFromBridge()
                else -> showBridgeDebugDialog(parseBridgeEventPayload(rawEvent))
            }
        }

        /**
         * Unknown names and calls from unlisted pages return an empty string, which the page
         * cannot tell apart from a blank value.
         */
        @JavascriptInterface
        fun get(name: String?): String {
            if (!isKnownRalnotoUrl(pageUrl)) {
                return ""
            }
            val getName = name?.trim().orEmpty()
            if (getName.isBlank()) {
                return ""
            }

            return when (getName) {
                BRIDGE_GET_NOTIFICATION_PERMISSION_STATUS -> {
                    notificationPermissionStatus()
                }
                BRIDGE_GET_ONESIGNAL_APP_ID -> {
                    BuildConfig.ONESIGNAL_APP_ID.ifBlank { BRIDGE_ONESIGNAL_VALUE_NONE }
                }
                BRIDGE_GET_ONESIGNAL_SUBSCRIPTION_ID -> {
                    oneSignalSubscriptionId()
                }
                BRIDGE_GET_ONESIGNAL_USER_ID -> {
                    oneSignalUserId()
                }
                BRIDGE_GET_ONESIGNAL_PUSH_TOKEN -> {
                    oneSignalPushToken()
                }
                BRIDGE_GET_ONESIGNAL_PERMISSION_STATUS -> {
                    oneSignalPermissionStatus()
                }
                BRIDGE_GET_ONESIGNAL_PERMISSION_REQUEST_USED -> {
                    oneSignalPermissionRequestUsed.toString()
                }
                else -> ""
            }
        }
    }

    private inner class RalnotoWebViewClient(
        private val isRootWebView: Boolean,
    ) : WebViewClient() {
        /**
         * An http(s) main-frame navigation in the root to an unlisted host opens an overlay, and
         * returning true stops the root from loading it. Overlays and subframes load in place.
         * Other schemes, such as mailto, go to the system and always return true, even when no app
         * handles them.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            val uri = request.url
            return when (uri.scheme?.lowercase()) {
                "http", "https" -> {
                    if (isRootWebView && request.isForMainFrame && shouldOpenInOverlay(uri)) {
                        openOverlayWebView(uri.toString())
                        true
                    } else {
                        false
                    }
                }
                else -> {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (_: ActivityNotFoundException) {
                    }
                    true
                }
            }
        }

        /**
         * The bridge's pageUrl is updated first, so bridge calls made by the new page are checked
         * against its host. For the root, every page start, redirects included, bumps the token
         * and resets the scan flags.
         */
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            appBridges[view]?.pageUrl = url
            binding.progressBar.visibility = View.VISIBLE
            updateDebugUrl(url)
            injectAppBridgeFallback(view)
            if (!isRootWebView) {
                updateOverlayCloseButtonVisibility()
                return
            }
            nextDomCheckToken()
            pageLoaded = false
            currentDomainConfirmed = false
            mainDocumentRequestSeen = false
        }

        /**
         * Only the first main-frame request to the current host in an attempt cancels the timeout;
         * overlays are never inspected.
         */
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            if (!isRootWebView) {
                return super.shouldInterceptRequest(view, request)
            }
            if (!mainDocumentRequestSeen && request.isForMainFrame && isCurrentDomainUrl(request.url.toString())) {
                mainDocumentRequestSeen = true
                // Called off the main thread; cancel the timeout on the handler's thread.
                handler.post {
                    handler.removeCallbacks(loadTimeoutRunnable)
                }
            }
            return super.shouldInterceptRequest(view, request)
        }

        /**
         * A page on the current host becoming visible also cancels the timeout, unless a fallback
         * is already under way.
         */
        override fun onPageCommitVisible(view: WebView, url: String?) {
            super.onPageCommitVisible(view, url)
            if (!isRootWebView) {
                return
            }
            if (!fallbackTriggered && isCurrentDomainUrl(url)) {
                handler.removeCallbacks(loadTimeoutRunnable)
            }
        }

        /**
         * For the root, a finished page on the current host starts the marker check. Any other
         * finish, such as a page on a different host or one reached after fallback, just hides the
         * splash.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            binding.progressBar.visibility = View.GONE
            updateDebugUrl(url)
            injectAppBridgeFallback(view)
            if (!isRootWebView) {
                updateOverlayCloseButtonVisibility()
                return
            }
            pageLoaded = true

            if (!fallbackTriggered && isCurrentDomainUrl(url)) {
                checkHtmlForCheckerSpan(view)
            } else {
                hideSplash()
            }
        }

        /**
         * Subresource failures are ignored; only main-frame errors can move the scan on.
         */
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
            if (isRootWebView && request.isForMainFrame) {
                maybeSwitchDomain(request.url.toString())
            }
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            // Any 4xx or 5xx main-frame response, for example 404 or 503, counts as a domain
            // error.
            if (isRootWebView && request.isForMainFrame && errorResponse.statusCode >= 400) {
                maybeSwitchDomain(request.url.toString())
            }
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError
        ) {
            // In the root, the SSL load is cancelled and the next domain is tried; overlays defer
            // to the base class.
            if (isRootWebView) {
                handler.cancel()
                maybeSwitchDomain(error.url)
            } else {
                super.onReceivedSslError(view, handler, error)
            }
        }
    }

    private inner class RalnotoWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            updateDebugUrl(view?.url)
            // Progress alone hides the bar at 100, independent of onPageFinished.
            if (newProgress >= 100) {
                binding.progressBar.visibility = View.GONE
            }
        }

        /**
         * window.open and target=_blank get an empty overlay, which is handed to the WebView
         * through the transport. It returns false when the message carries no transport.
         */
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
            val childWebView = openOverlayWebView()
            transport.webView = childWebView
            resultMsg.sendToTarget()
            return true
        }

        override fun onCloseWindow(window: WebView) {
            closeOverlayWebView(window)
        }

        /**
         * Runs on the UI thread and takes one of three paths. With no runtime permission needed,
         * the request is granted directly. With the permissions already held, the site is
         * confirmed first. Otherwise the missing permissions are requested.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            runOnUiThread {
                val requiredPermissions = request.resources
                    .mapNotNull { toAndroidPermission(it) }
                    .distinct()
                if (requiredPermissions.isEmpty()) {
                    request.grant(request.resources)
                    return@runOnUiThread
                }

                val missingPermissions = requiredPermissions.filterNot { hasPermission(it) }
                if (missingPermissions.isEmpty()) {
                    confirmSiteAccess(request.origin.toString()) { allowed ->
                        if (allowed) request.grant(request.resources) else request.deny()
                    }
                    return@runOnUiThread
                }

                // A new request while another is pending denies the older one, because there is
                // only one pending slot.
                pendingWebPermissionRequest?.deny()
                pendingWebPermissionRequest = request
                requestPermissionsLauncher.launch(missingPermissions.toTypedArray())
            }
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest) {
            // A request the page withdrew is dropped, so the launcher result no longer answers it.
            if (pendingWebPermissionRequest == request) {
                pendingWebPermissionRequest = null
            }
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
        ) {
            val fineGranted = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            val coarseGranted = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            // With location already permitted at the app level, only the site confirmation
            // remains; otherwise the callback waits for the shared launcher.
            if (fineGranted || coarseGranted) {
                confirmSiteAccess(origin) { allowed -> callback.invoke(origin, allowed, false) }
                return
            }

            pendingGeolocationCallback = callback
            pendingGeolocationOrigin = origin
            requestPermissionsLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // Any earlier chooser is answered with null before the new callback takes its place.
            this@MainActivity.filePathCallback?.onReceiveValue(null)
            this@MainActivity.filePathCallback = filePathCallback

            val intent = fileChooserParams.createIntent().apply {
                addCategory(Intent.CATEGORY_OPENABLE)
            }

            return try {
                fileChooserLauncher.launch(intent)
                true
            } catch (_: ActivityNotFoundException) {
                // The field is cleared when no app can pick files, and false is returned to the
                // WebView.
                this@MainActivity.filePathCallback = null
                false
            }
        }
    }

    companion object {
        /**
         * Ten seconds per domain before the scan moves on.
         */
        private const val DOMAIN_TIMEOUT_MS = 10_000L
        private const val PREFS_NAME = "ralnoto_twa_prefs"
        private const val PREF_LAST_SUCCESSFUL_DOMAIN = "last_successful_domain"
        private const val PREF_ONESIGNAL_PERMISSION_REQUEST_USED = "onesignal_permission_request_used"
        private const val WEBVIEW_STATE = "web_view_state"
        private const val CHROME_COLOR_HEX = "#1b1c26"
        /**
         * Used both by getElementById and by the fallback regex over the page HTML, so it must be
         * a plain id with no regex metacharacters.
         */
        private const val REQUIRED_CHECKER_ID = "sw-redirect-app-checker"
        /**
         * Together with the interval, up to about 20 × 300 ms of marker polling after a page
         * finishes.
         */
        private const val CHECKER_POLL_ATTEMPTS = 20
        private const val CHECKER_POLL_INTERVAL_MS = 300L
        private const val AUTH_COOKIE_NAME = "xray_session"
        private const val AUTH_QUERY_NAME = "auth_token"
        private const val NATIVE_JS_INTERFACE_NAME = "RalnotoNativeBridge"
        private const val BRIDGE_READY_EVENT = "ralnoto-app-ready"
        private const val BRIDGE_ONESIGNAL_PERMISSION_CHANGED_EVENT = "ralnoto-onesignal-permission-changed"
        private const val BRIDGE_EVENT_REQUEST_NOTIFICATION_PERMISSION = "request-notification-permission"
        private const val BRIDGE_GET_NOTIFICATION_PERMISSION_STATUS = "notification-permission-status"
        private const val BRIDGE_GET_ONESIGNAL_SUBSCRIPTION_ID = "onesignal-subscription-id"
        private const val BRIDGE_GET_ONESIGNAL_USER_ID = "onesignal-user-id"
        private const val BRIDGE_GET_ONESIGNAL_PUSH_TOKEN = "onesignal-push-token"
        private const val BRIDGE_GET_ONESIGNAL_PERMISSION_STATUS = "onesignal-permission-status"
        private const val BRIDGE_GET_ONESIGNAL_APP_ID = "onesignal-app-id"
        private const val BRIDGE_GET_ONESIGNAL_PERMISSION_REQUEST_USED = "onesignal-permission-request-used"
        private const val BRIDGE_PERMISSION_STATUS_GRANTED = "granted"
        private const val BRIDGE_PERMISSION_STATUS_DENIED = "denied"
        private const val BRIDGE_PERMISSION_STATUS_ANDROID_REQUESTED = "android-requested"
        private const val BRIDGE_PERMISSION_STATUS_ONESIGNAL_REQUESTED = "onesignal-requested"
        private const val BRIDGE_ONESIGNAL_VALUE_NONE = "none"
        private const val BRIDGE_DEBUG_DIALOG_TITLE = "Example Bridge"
        private const val DEFAULT_BRIDGE_DEBUG_MESSAGE = "Native bridge works."

        /**
         * The default scan order. The hosts also define which pages count as known: those pages
         * stay in the root, are allowed to use the bridge and skip the site permission prompt. A
         * path on an entry would be kept, with install appended after it.
         */
        private val DOMAIN_URLS = listOf(
            "https://site.example",
            "https://site6.example",
            "https://site5.example",
            "https://site4.example",
            "https://site3.example",
            "https://site2.example",
        )
    }
}
