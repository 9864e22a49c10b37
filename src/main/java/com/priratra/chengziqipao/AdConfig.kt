/*
 * Keeps the ad configuration fetched from the backend in one volatile field and hands it out field
 * by field through JVM-static getters. load stores the whole config at once and copies its string
 * fields into the pre_ad_config shared preferences. Until load runs, every getter answers with the
 * ServerAdConfig defaults, and isServerAdConfigReady tells callers whether they are seeing
 * defaults or server values.
 */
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

    @Volatile private var serverConfig: ServerAdConfig? = null

    /** 未加载时取各字段的默认值，AdConfigUtils 再按本地兜底 */
    private val current get() = serverConfig ?: ServerAdConfig()

    /** 填入服务端配置，并写入 pre_ad_config 作为下次启动的本地兜底 */
    fun load(config: ServerAdConfig, context: android.content.Context?) {
        serverConfig = config
        // With a null context the config is still kept in memory but nothing is saved; apply()
        // writes in the background, and popupWords are joined with "|" (["a","b"] is stored as
        // "a|b"), so readers must split on that character.
        context?.getSharedPreferences("pre_ad_config", android.content.Context.MODE_PRIVATE)?.edit()
            ?.putString("image_of_ads", config.imageOfAds)
            ?.putString("open_screen_image", config.openScreenImage)
            ?.putString("title_of_ads", config.titleOfAds)
            ?.putString("button_text", config.buttonText)
            ?.putString("popup_words", config.popupWords.joinToString("|"))
            ?.apply()
    }

    @JvmStatic fun isServerAdConfigReady(): Boolean = serverConfig != null
    /**
     * Only the string fields are saved to preferences, so after a restart with no server answer
     * the numeric getters return the defaults 3, 3, 0 and 1.
     */
    @JvmStatic fun getServerStatusType(): Int = current.statusType
    @JvmStatic fun getServerImageOfAds(): String = current.imageOfAds
    @JvmStatic fun getServerOpenScreenImage(): String = current.openScreenImage
    @JvmStatic fun getExternalModeButtonText(): String = current.buttonText
    @JvmStatic fun getServerNumberOfAds(): Int = current.numberOfAds
    @JvmStatic fun getServerButtonCooldown(): Int = current.buttonCooldown
    @JvmStatic fun getServerCombineInterstitial(): Int = current.combineInterstitial
    @JvmStatic fun getPopupWords(): List<String> = current.popupWords
    /**
     * Unlike the getters above, this returns null rather than defaults when nothing has been
     * loaded.
     */
    @JvmStatic fun getServerConfig(): ServerAdConfig? = serverConfig
}
