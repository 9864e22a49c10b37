package com.priratra.chengziqipao

import android.webkit.WebView

/** 网页与应用之间的 JS 桥 */
class WebBridge(val webView: WebView)
