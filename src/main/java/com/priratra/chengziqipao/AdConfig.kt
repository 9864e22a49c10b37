package com.priratra.chengziqipao

/** 服务端广告配置，AdConfigUtils 通过反射读取 */
object AdConfig {
    class ServerConfig(private val titleOfAds: String) {
        fun getTitleOfAds(): String = titleOfAds
    }

    @JvmStatic fun isServerAdConfigReady(): Boolean = TODO()
    @JvmStatic fun getServerStatusType(): Int = TODO()
    @JvmStatic fun getServerImageOfAds(): String = TODO()
    @JvmStatic fun getServerOpenScreenImage(): String = TODO()
    @JvmStatic fun getExternalModeButtonText(): String = TODO()
    @JvmStatic fun getServerNumberOfAds(): Int = TODO()
    @JvmStatic fun getServerButtonCooldown(): Int = TODO()
    @JvmStatic fun getServerCombineInterstitial(): Int = TODO()
    @JvmStatic fun getPopupWords(): List<String> = TODO()
    @JvmStatic fun getServerConfig(): ServerConfig? = TODO()
}
