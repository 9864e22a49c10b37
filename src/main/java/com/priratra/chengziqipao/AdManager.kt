package com.priratra.chengziqipao

import android.content.Context

data class AdInitParams(
    val appId: String,
    val appKey: String,
    val splashUnitId: String,
    val rewardUnitId: String,
    val interstitialUnitId: String,
)

object AdSettings {
    /** 后端地址的设置项；默认指向本机 */
    const val API_BASE_PROPERTY = "app.api.base"
    private const val DEFAULT_API_BASE = "http://127.0.0.1:8787"

    fun appContext(): Context? = AppHolder.appContext

    fun apiBaseUrl(): String = System.getProperty(API_BASE_PROPERTY)?.trimEnd('/') ?: DEFAULT_API_BASE
}

/** 广告管理：开屏、激励视频、插屏 */
class AdManager {
    fun initialize(context: Context?, params: AdInitParams) { TODO() }
    fun showSplash(onDone: () -> Unit) { TODO() }
    fun showRewarded(onResult: (Boolean) -> Unit) { TODO() }
    fun showInterstitial(onDone: () -> Unit) { TODO() }
}
