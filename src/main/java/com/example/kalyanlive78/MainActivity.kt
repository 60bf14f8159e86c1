/*
 * Wraps one WebView around a fixed home URL and adds connectivity handling around it. onCreate
 * binds the views and wires the retry, swipe-refresh, navigation and back-press handlers. It then
 * checks the active network once and either loads homeUrl or shows the no-internet panel. The
 * WebView and the no-internet layout are shown one at a time: showNoInternet hides the WebView,
 * and the retry button and the first load make it visible again. The progress bar and the refresh
 * spinner are cleared by onPageFinished, onReceivedError and showNoInternet.
 */
package com.example.kalyanlive78

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : AppCompatActivity() {

    /**
     * These views are bound in onCreate before any listener can fire; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var noInternetLayout: LinearLayout
    private lateinit var retryButton: Button
    private lateinit var noInternetMessage: TextView

    /**
     * Holds the URL the retry button loads. It is set only once, to homeUrl in onCreate, so retry
     * always returns to home rather than to the page that failed.
     */
    private var pendingUrl: String? = null

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    val homeUrl = "https://webapp.example/application/home"
    companion object {
        const val DEFAULT_VALUE: Int = 0
    }
    @RequiresApi(Build.VERSION_CODES.S)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The light status bar flag draws dark status bar icons so they stay readable on the
        // R.color.status_bar background.
        window.statusBarColor = ContextCompat.getColor(this, R.color.status_bar)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // This must run before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.activity_main)

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); older
        // versions grant notifications without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        noInternetLayout = findViewById(R.id.no_internet_layout)
        retryButton = findViewById(R.id.retry_button)
        noInternetMessage = findViewById(R.id.no_internet_message)

        retryButton.setOnClickListener {
            // pendingUrl holds the start URL from launch on. The WebView is made visible before
            // loading so progress and errors are reported through it again.
            if (!pendingUrl.isNullOrEmpty()) {
                webView.visibility = View.VISIBLE
                noInternetLayout.visibility = View.GONE
                webView.loadUrl(pendingUrl!!)
            }
        }

        // Pull-to-refresh reloads only when online and the lowercased current URL contains one of
        // the listed fragments. For example, .../application/home matches "home" and reloads; any
        // other page just stops the spinner.
        swipeRefreshLayout.setOnRefreshListener {
            if (isOnline()) {
                val currentUrl = webView.url?.lowercase()
                if (currentUrl != null && (currentUrl.contains("nightsession") ||
                            currentUrl.contains("dayresultcollection") || currentUrl.contains("morning-session")
                    || currentUrl.contains("weekly-jodi-chart")|| currentUrl.contains("home"))) {
                    webView.reload()
                } else {
                    // The spinner must be cleared here because no load follows that would clear it
                    // in onPageFinished.
                    swipeRefreshLayout.isRefreshing = false
                }
            } else {
                showNoInternet()
            }
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                val uri = Uri.parse(url)

                // mailto, tel and WhatsApp links go to an outside app via ACTION_VIEW (nothing
                // happens when no app handles them), and returning true keeps the WebView from
                // loading them. A null request turns into the string "null", which has no scheme,
                // so it falls through to normal loading.
                if (uri.scheme == "mailto" || uri.scheme == "tel" || uri.scheme == "whatsapp" ||
                    url.contains("wa.me") || url.contains("whatsapp.com")) {
                    try {
                        view?.context?.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                }

                // Returning false lets the WebView load every other URL itself instead of handing
                // it to a browser.
                return false
            }

            // The bar stays visible until onPageFinished or onReceivedError hides it.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            // This ends both the progress bar and any pull-to-refresh spinner started by reload().
            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                progressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false
                // This overload also fires for failed subresources; only a failed main page is
                // hidden behind the no-internet panel.
                if (request?.isForMainFrame == true) showNoInternet()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
            }
        }

        // Back walks the WebView history first and closes the activity only when there is no
        // earlier page. Tying the callback to this activity's lifecycle keeps it active only while
        // the activity is started.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })

        // This is the same check as isOnline, done inline: a missing active network or missing
        // capabilities counts as offline.
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val capabilities = network?.let { connectivityManager.getNetworkCapabilities(it) }
        val hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false

        // It is set before branching so the retry button works even when the first load never
        // starts.
        pendingUrl = homeUrl

        if (hasInternet) {
            webView.visibility = View.VISIBLE
            noInternetLayout.visibility = View.GONE
            webView.loadUrl(homeUrl)
        } else {
            showNoInternet()
        }
    }

    /**
     * Returns true only for an active network whose capabilities include NET_CAPABILITY_INTERNET.
     * Whether the page itself loads is left to the WebView's error callback.
     */
    private fun isOnline(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Swaps the WebView for the retry panel. It also clears both loading indicators, since callers
     * may reach it mid-load or mid-refresh.
     */
    private fun showNoInternet() {
        webView.visibility = View.GONE
        noInternetLayout.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        swipeRefreshLayout.isRefreshing = false
    }

}
