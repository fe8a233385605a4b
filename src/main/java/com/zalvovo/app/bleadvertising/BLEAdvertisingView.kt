/*
 * Expo native view that fills itself with a WebView and, each time a page finishes loading,
 * dispatches an onLoad event carrying a map with the loaded url.
 */
package com.zalvovo.app.bleadvertising

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

class BLEAdvertisingView(
    context: Context,
    appContext: AppContext
) : ExpoView(context, appContext) {

    // `internal` visibility so other code in this module can reach the web view.
    internal val webView = WebView(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        webViewClient = object : WebViewClient() {
            // onLoad is initialized after webView during construction, but this callback only runs
            // once a page load completes, by which time the dispatcher exists.
            override fun onPageFinished(view: WebView, url: String) {
                onLoad(mapOf("url" to url))
            }
        }
    }

    private val onLoad by MapEventDispatcher()

    init {
        addView(webView)
    }
}
