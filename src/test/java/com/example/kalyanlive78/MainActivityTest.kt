/*
 * Launches MainActivity under Robolectric and checks when it shows the web view or the offline
 * panel, which pages a pull-to-refresh reloads, which links leave the app, and how the loading and
 * back callbacks behave. Connectivity is faked with setOnline, which must run before each launch
 * or action whose outcome depends on being online. Views are reached through extension properties
 * on the activity. The refresh listener is pulled out by reflection, so a pull can be simulated
 * without touch events. WebView effects are read back from its shadow: the last loaded URL, the
 * reload and goBack counts, and its client.
 */
package com.example.kalyanlive78

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The start URL the activity must load on a fresh online launch and again after a retry.
     */
    private val homeUrl = "https://webapp.example/application/home"

    /**
     * Online means the active network's capabilities carry NET_CAPABILITY_INTERNET, and offline
     * means an empty capabilities object rather than no network. Because of that it can be called
     * again mid-test to flip the state.
     */
    private fun setOnline(online: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * Connectivity is set before setup() so it is already in place while the activity goes through
     * create, start and resume.
     */
    private fun launch(online: Boolean): MainActivity {
        setOnline(online)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * These are looked up on each access rather than cached, so they always read the current views
     * of whichever activity they are called on.
     */
    private val MainActivity.webView get() = findViewById<WebView>(R.id.webView)
    private val MainActivity.panel get() = findViewById<View>(R.id.no_internet_layout)
    private val MainActivity.progressBar get() = findViewById<View>(R.id.progressBar)
    /**
     * The refresh property below reads the layout's private mListener field by reflection, so it
     * depends on that field keeping its name.
     */
    private val MainActivity.swipe get() = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    /** The listener the activity set on its SwipeRefreshLayout, which a pull calls. */
    private val MainActivity.refresh get() = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener

    /**
     * A minimal request in which only the URL and the main-frame flag vary, so the client's
     * branching rests on those two. The default true models a top-level navigation, while false
     * models a subresource such as an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun onlineLaunchLoadsTheWebApp() {
        val activity = launch(online = true)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(View.GONE, activity.panel.visibility)
        assertEquals(homeUrl, shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.webView.settings.domStorageEnabled)
        assertEquals(ContextCompat.getColor(activity, R.color.status_bar), activity.window.statusBarColor)
        // lastRequestedPermission holds the most recent permission request the activity made, and
        // POST_NOTIFICATIONS must be among its permissions.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked)
    }

    @Test
    fun offlineLaunchShowsThePanelAndRetryLoadsTheStartUrl() {
        // Nothing is loaded after an offline launch (lastLoadedUrl is null), so the retry has to
        // load the start URL itself instead of reloading.
        val activity = launch(online = false)
        assertEquals(View.VISIBLE, activity.panel.visibility)
        assertEquals(View.GONE, activity.webView.visibility)
        assertNull(shadowOf(activity.webView).lastLoadedUrl)

        // Connectivity is restored before the click, and the retry then swaps the panel back to
        // the web view.
        setOnline(true)
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(View.GONE, activity.panel.visibility)
        assertEquals(homeUrl, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloadsOnlyListedPagesAndShowsThePanelOffline() {
        // An activity that launched offline has loaded no page. A refresh there must still stop
        // the spinner, even once the device is back online.
        val notLoaded = launch(online = false)
        setOnline(true)
        notLoaded.swipe.isRefreshing = true
        notLoaded.refresh.onRefresh()
        assertFalse(notLoaded.swipe.isRefreshing)

        val activity = launch(online = true)
        val listener = activity.refresh
        val webView = shadowOf(activity.webView)

        // Each listed page reloads on refresh, so the count rises by one per page; for example,
        // the third page (i = 2) expects 3 reloads. The list mixes casing and separators, so
        // matching must accept all of these forms.
        for ((i, page) in listOf("NightSession", "dayresultcollection", "Morning-Session", "weekly-jodi-chart", "Home").withIndex()) {
            activity.webView.loadUrl("https://webapp.example/$page")
            listener.onRefresh()
            assertEquals(i + 1, webView.reloadInvocations)
        }

        // The contact page is not in the list, so refresh leaves the count at 5 but still stops
        // the spinner.
        activity.webView.loadUrl("https://webapp.example/contact")
        activity.swipe.isRefreshing = true
        listener.onRefresh()
        assertEquals(5, webView.reloadInvocations)
        assertFalse(activity.swipe.isRefreshing)

        // A refresh while offline swaps to the panel instead of reloading.
        setOnline(false)
        listener.onRefresh()
        assertEquals(View.VISIBLE, activity.panel.visibility)
        assertEquals(View.GONE, activity.webView.visibility)

        setOnline(true)
        // A retry after an offline refresh goes to the start URL, not to the contact page that was
        // showing.
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(homeUrl, webView.lastLoadedUrl)
    }

    @Test
    fun outsideLinksOpenAnAppAndOthersStayInTheWebView() {
        val activity = launch(online = true)
        val client = shadowOf(activity.webView).webViewClient
        // Clears activities started during launch, so the queue holds only those that the client
        // starts.
        shadowOf(activity).clearNextStartedActivities()
        // These cover mailto, tel, a custom app scheme and two https hosts of a chat service. Each
        // must be overridden (return true) and handed to an ACTION_VIEW intent carrying the same
        // URI.
        val outside = listOf("mailto:help@webapp.example", "tel:+911234567890", "whatsapp://send?text=hi",
            "https://wa.me/911234567890", "https://api.whatsapp.com/send?phone=91123")
        for (url in outside) {
            assertTrue(url, client.shouldOverrideUrlLoading(activity.webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(url), started.data)
        }
        // A link on the web app's own host returns false, so the web view loads it itself and no
        // activity starts.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://webapp.example/chart")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // With checkActivities(true), starting an activity that nothing resolves throws. The
        // client must still return true instead of failing or loading the link in the web view.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:help@webapp.example")))
    }

    @Test
    fun progressBarFollowsLoadingAndAFailedRequestShowsThePanel() {
        val activity = launch(online = true)
        val client = shadowOf(activity.webView).webViewClient
        // Loading started shows the progress bar; finished hides it and also ends any refresh
        // spinner.
        client.onPageStarted(activity.webView, homeUrl, null)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        activity.swipe.isRefreshing = true
        client.onPageFinished(activity.webView, homeUrl)
        assertEquals(View.GONE, activity.progressBar.visibility)
        assertFalse(activity.swipe.isRefreshing)

        // A failed subresource (mainFrame = false) leaves the page as it is. Only a main-frame
        // failure switches to the panel and clears the progress bar and spinner. The error passed
        // is null, so that handling must not rely on it.
        client.onReceivedError(activity.webView, request("$homeUrl/logo.png", mainFrame = false), null)
        assertEquals(View.GONE, activity.panel.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)

        client.onPageStarted(activity.webView, homeUrl, null)
        activity.swipe.isRefreshing = true
        client.onReceivedError(activity.webView, request(homeUrl), null)
        assertEquals(View.GONE, activity.progressBar.visibility)
        assertFalse(activity.swipe.isRefreshing)
        assertEquals(View.VISIBLE, activity.panel.visibility)
        assertEquals(View.GONE, activity.webView.visibility)
    }

    @Test
    fun backGoesThroughHistoryThenClosesTheScreen() {
        val activity = launch(online = true)
        // With history available, back calls goBack once and keeps the screen open; without
        // history, back finishes the activity.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
