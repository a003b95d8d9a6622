package com.callalin.app

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Pages of the portal open inside the app rather than in a browser.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // A missing, blank or off-portal extra resolves to null, so the activity then opens the
        // home page rather than showing nothing.
        val deepLink = AppConfig.resolveDeepLink(intent.getStringExtra(AppConfig.EXTRA_DEEP_LINK_URL))
        webView.loadUrl(deepLink ?: AppConfig.HOME_URL)
    }
}
