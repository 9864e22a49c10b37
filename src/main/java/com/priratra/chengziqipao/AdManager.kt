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
    fun appContext(): Context? = TODO()
    fun apiBaseUrl(): String = TODO()
}

/** 广告管理：开屏、激励视频、插屏 */
class AdManager {
    fun initialize(context: Context?, params: AdInitParams) { TODO() }
    fun showSplash(onDone: () -> Unit) { TODO() }
    fun showRewarded(onResult: (Boolean) -> Unit) { TODO() }
    fun showInterstitial(onDone: () -> Unit) { TODO() }
}
