/*
 * Starts the ad SDK from server-supplied ids and shows splash and rewarded ads through one shared
 * path. initialize must run first: it registers the ids with AdConfigUtils, remembers the splash
 * id and creates the SDK. show reports success or failure through a Boolean callback. AdSettings
 * resolves the backend base URL from a JVM system property, falling back to a built-in default.
 */
package com.priratra.chengziqipao

import android.content.Context
import android.util.Log
import app.ads.AdConfigUtils
import com.belrenor.sdk.AdSdk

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

/** 广告管理：开屏、激励视频 */
class AdManager {
    private var sdk: AdSdk? = null
    private var context: Context? = null
    private var splashId = ""

    /** 服务端广告 ID 交给 AdConfigUtils，再以其 AppID/AppKey（服务端优先，否则取 assets）启动 SDK */
    fun initialize(context: Context?, params: AdInitParams) {
        AdConfigUtils.setServerAdIds(
            params.appId, params.appKey, params.splashUnitId, params.rewardUnitId, params.interstitialUnitId, null,
        )
        splashId = params.splashUnitId
        // A null context stops here: the ids are registered and splashId is set, but sdk stays
        // null, so every later show reports false.
        this.context = context ?: return
        sdk = AdSdk(AdConfigUtils.getAppId(context), AdConfigUtils.getAppKey(context))
    }

    fun showSplash(onDone: () -> Unit) = show(splashId) { onDone() }
    /**
     * The rewarded placement is looked up at show time from the current context; with no context
     * the id is null and the result is false.
     */
    fun showRewarded(onResult: (Boolean) -> Unit) = show(context?.let { placement(AdConfigUtils.getRewardedIds(it)) }, onResult)

    /** 服务端的 "All" 优先，否则取第一个广告位 */
    private fun placement(ids: Map<String, String>) = ids["All"] ?: ids.values.firstOrNull()

    private fun show(placementId: String?, onResult: (Boolean) -> Unit) {
        val sdk = sdk
        // A missing SDK or an empty placement reports false at once, without calling the SDK.
        if (sdk == null || placementId.isNullOrEmpty()) return onResult(false)
        sdk.loadAndShow(placementId, { onResult(true) }) { code, message ->
            Log.w("AdManager", "广告未填充 $placementId: $code $message")
            onResult(false)
        }
    }
}
