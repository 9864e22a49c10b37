/*
 * Exposes one JavaScript method, AppBridge.call, on the given WebView. Each call is answered on
 * the supplied coroutine scope through answerBridgeCall.
 */
package com.priratra.chengziqipao

import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.home.answerBridgeCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 网页与应用之间的 JS 桥：网页调用 AppBridge.call，结果回调到网页的 callbackName */
class WebBridge(val webView: WebView, private val scope: CoroutineScope) {
    init {
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(Js(), "AppBridge")
    }

    inner class Js {
        @JavascriptInterface
        fun call(callbackName: String, callId: String, payload: String) {
            // The WebView invokes this on its own thread, not the main one. Launching moves the
            // answer onto the scope's dispatcher.
            scope.launch { answerBridgeCall(this@WebBridge, callbackName, callId, payload) }
        }
    }
}
