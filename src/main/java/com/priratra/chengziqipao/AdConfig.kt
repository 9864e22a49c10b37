package com.priratra.chengziqipao

/** 服务端广告配置，AdConfigUtils 通过反射读取 */
object AdConfig {
    /** 后端 /api/ad/config 的应答 */
    @kotlinx.serialization.Serializable
    data class ServerAdConfig(
        val statusType: Int = 3,
        val imageOfAds: String = "",
        val openScreenImage: String = "",
        val titleOfAds: String = "",
        val buttonText: String = "",
        val numberOfAds: Int = 3,
        val buttonCooldown: Int = 0,
        val combineInterstitial: Int = 1,
        val popupWords: List<String> = emptyList(),
    )

    /** 填入服务端配置，并写入 pre_ad_config 作为下次启动的本地兜底 */
    fun load(config: ServerAdConfig, context: android.content.Context?) { TODO() }

    @JvmStatic fun isServerAdConfigReady(): Boolean = TODO()
    @JvmStatic fun getServerStatusType(): Int = TODO()
    @JvmStatic fun getServerImageOfAds(): String = TODO()
    @JvmStatic fun getServerOpenScreenImage(): String = TODO()
    @JvmStatic fun getExternalModeButtonText(): String = TODO()
    @JvmStatic fun getServerNumberOfAds(): Int = TODO()
    @JvmStatic fun getServerButtonCooldown(): Int = TODO()
    @JvmStatic fun getServerCombineInterstitial(): Int = TODO()
    @JvmStatic fun getPopupWords(): List<String> = TODO()
    @JvmStatic fun getServerConfig(): ServerAdConfig? = TODO()
}
