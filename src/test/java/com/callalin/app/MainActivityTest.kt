/*
 * Launches MainActivity through Robolectric, with or without a deep-link extra, and reads the URL
 * its WebView last loaded. It expects a link on an allowed subdomain to open as given, and any
 * other link, or none, to open HOME_URL.
 */
package com.callalin.app

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun loadedUrl(deepLink: String?): String? {
        // The extra is added only for a non-null link, so the null case starts with no extra at
        // all.
        val intent = Intent().apply { if (deepLink != null) putExtra(AppConfig.EXTRA_DEEP_LINK_URL, deepLink) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals("com.callalin.app", activity.packageName)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // setContentView received the WebView itself, so it is the first child of the content
        // frame.
        return shadowOf(content!!.getChildAt(0) as WebView).lastLoadedUrl
    }

    @Test
    fun opensAllowedDeepLinkOrElseHome() {
        assertEquals("https://m.portal.example/orders/7", loadedUrl("https://m.portal.example/orders/7"))
        // A link on another host resolves to null, so the activity loads the home URL instead.
        assertEquals(AppConfig.HOME_URL, loadedUrl("https://other.example/orders/7"))
        assertEquals(AppConfig.HOME_URL, loadedUrl(null))
    }
}
