/*
 * Stand-in for the ad SDK (com.belrenor.sdk), which is outside code: only the calls AdManager makes.
 * It has no ads: every load or show reports "not filled" through its failure callback.
 */
package com.belrenor.sdk

class AdSdk(val appId: String?, val appKey: String?) {
    /** 加载并展示 [placementId] 的广告：无广告可填充，回调失败 */
    fun loadAndShow(placementId: String, onShown: () -> Unit, onFailed: (code: Int, message: String) -> Unit) {
        onFailed(NO_FILL, "no ad filled for $placementId")
    }

    companion object {
        const val NO_FILL = 204
    }
}
