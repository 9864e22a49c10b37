/*
 * Carries the ad configuration the splash and other pages read. Every field defaults to zero or
 * empty, except combineInterNumber, which defaults to 1.
 */
package com.priratra.chengziqipao

import app.ads.AdConfigUtils

data class SheetData(
    val status: Int = 0,
    val interNumber: Int = 0,
    val siteUrl: String = "",
    val imgUrl: String = "",
    val adsText: String = "",
    val countdown: Int = 0,
    val combineInterNumber: Int = 1,
    val accessBtnText: String = "",
    val popupWords: List<String> = emptyList(),
) {
    companion object {
        /** 等待服务端广告配置，超时返回状态 3 与本地兜底 */
        suspend fun fetch(): SheetData = AdConfigUtils.waitForServerAdConfig(5000L)
    }
}
