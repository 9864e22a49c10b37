/*
 * Supplies ad placement IDs, app credentials and an ad sheet for the app, caching each value in
 * this object's fields on first use. Placement maps and credentials come lazily from the
 * placementId.json asset, which is parsed once and shared through placementJson. setServerAdIds
 * can fill the same fields first, and a filled field is never reloaded from the asset, so call
 * order decides which source wins. waitForServerAdConfig polls AdConfig through reflection and
 * then builds a SheetData from server values, falling back to SharedPreferences and then to
 * built-in defaults.
 */
package app.ads

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.priratra.chengziqipao.AdConfig
import com.priratra.chengziqipao.AppHolder
import com.priratra.chengziqipao.SheetData
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.LinkedHashMap

/**
 * 广告配置工具类
 * 统一管理所有广告位ID
 */
object AdConfigUtils {

    private const val TAG = "AdConfigUtils"
    private const val PLACEMENT_JSON_FILE = "placementId.json"
    /**
     * Top-level keys in the asset JSON: the two ad types hold objects that map names to placement
     * IDs, while app_id and app_key hold plain strings.
     */
    private const val JSON_REWARDED_VIDEO = "rewarded_video"
    private const val JSON_INTERSTITIAL = "interstitial"
    private const val JSON_APP_ID = "app_id"
    private const val JSON_APP_KEY = "app_key"

    /**
     * Stays null after a failed read or parse, so the next caller tries the asset again.
     */
    private var placementJson: JSONObject? = null
    /**
     * These maps stay null until first requested or set by setServerAdIds; once non-null they are
     * returned as they are and never rebuilt from the asset.
     */
    private var rewardedIds: LinkedHashMap<String, String>? = null
    private var interstitialIds: LinkedHashMap<String, String>? = null

    // 开屏广告ID映射
    private var splashIds: LinkedHashMap<String, String>? = null

    // 默认App配置（备用）
    private var appId: String? = null
    /**
     * A non-empty server value set here is kept, because the getters only read the asset while the
     * field is null or empty.
     */
    private var appKey: String? = null

    // 配置是否已加载
    private var configLoaded: Boolean = false

    /**
     * 获取激励视频广告ID映射
     */
    fun getRewardedIds(context: Context): Map<String, String> {
        // A failed load still returns an empty map, and that empty map is cached, so the asset is
        // not consulted again for this type.
        if (rewardedIds == null) {
            rewardedIds = getPlacementIdMap(context, JSON_REWARDED_VIDEO)
        }
        return rewardedIds!!
    }

    /**
     * 获取插屏广告ID映射
     */
    fun getInterstitialIds(context: Context): Map<String, String> {
        if (interstitialIds == null) {
            interstitialIds = getPlacementIdMap(context, JSON_INTERSTITIAL)
        }
        return interstitialIds!!
    }

    /**
     * 获取广告AppID
     */
    fun getAppId(context: Context): String? {
        // TextUtils.isEmpty is true for both null and "", so the asset is checked again on every
        // call until a non-empty value is stored.
        if (TextUtils.isEmpty(appId)) {
            try {
                val json = getPlacementJSONObject(context)
                // A null JSON object makes json!! throw, and a missing key makes getString throw;
                // both are caught, leaving appId unchanged.
                appId = json!!.getString(JSON_APP_ID)
            } catch (e: Throwable) {
                Log.e(TAG, "获取app_id失败: ${e.message}")
                e.printStackTrace()
            }
        }
        return appId
    }

    /**
     * 获取广告AppKey
     */
    fun getAppKey(context: Context): String? {
        if (TextUtils.isEmpty(appKey)) {
            try {
                val json = getPlacementJSONObject(context)
                appKey = json!!.getString(JSON_APP_KEY)
            } catch (e: Throwable) {
                Log.e(TAG, "获取app_key失败: ${e.message}")
                e.printStackTrace()
            }
        }
        return appKey
    }

    /**
     * 获取广告位ID映射
     */
    private fun getPlacementIdMap(context: Context, type: String): LinkedHashMap<String, String> {
        // Entries keep the JSON object's key order. For example,
        // {"interstitial":{"Home":"123","Level":456}} gives Home→"123" and Level→"456", because
        // every value is turned into a string.
        val result = LinkedHashMap<String, String>()

        try {
            val json = getPlacementJSONObject(context)
            if (json == null) {
                Log.e(TAG, "getPlacementJSONObject returned null")
                return result
            }

            val obj = json.optJSONObject(type)
            if (obj == null) {
                Log.w(TAG, "No $type configuration found in JSON")
                return result
            }

            val keys = obj.keys()
            if (keys == null) {
                Log.e(TAG, "Failed to get iterator for $type placements")
                return result
            }

            while (keys.hasNext()) {
                val key = keys.next()
                // A JSON null here is JSONObject.NULL rather than Kotlin null, so it is stored as
                // the text "null".
                val value = obj.get(key)
                if (value != null) {
                    result[key] = value.toString()
                }
            }
        } catch (e: Throwable) {
            // An exception partway through the loop keeps the entries already added, and they are
            // returned below.
            e.printStackTrace()
            Log.e(TAG, "getPlacementIdMap: parse json error -> $type, error: ${e.message}")
        }

        return result
    }

    /**
     * 获取JSON对象
     */
    fun getPlacementJSONObject(context: Context): JSONObject? {
        if (placementJson == null) {
            val json = getStringFromAsset(context)
            // Any failure in parsing is caught and leaves the cache null.
            try {
                placementJson = JSONObject(json)
            } catch (e: Throwable) {
                Log.e(TAG, "解析placementId.json失败: ${e.message}")
                e.printStackTrace()
            }
        }
        return placementJson
    }

    /**
     * 从Assets读取JSON字符串
     */
    private fun getStringFromAsset(context: Context): String? {
        var ret: String? = null
        try {
            // A missing asset throws here; the exception is caught below and null is returned.
            val inputReader = InputStreamReader(context.resources.assets.open(PLACEMENT_JSON_FILE))
            BufferedReader(inputReader).use { bufReader ->
                val result = StringBuilder()
                var line: String?
                while (bufReader.readLine().also { line = it } != null) {
                    result.append(line)
                }
                ret = result.toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ret
    }

    // ==================== 服务端广告ID设置方法 ====================

    /**
     * 从服务端广告配置设置广告ID
     * @param mtgAppId 广告AppID
     * @param mtgAppKey 广告AppKey
     * @param splashId 开屏广告ID
     * @param rewardId 激励视频广告ID
     * @param interId 插屏广告ID
     * @param bannerId 横幅广告ID（可选）
     */
    fun setServerAdIds(
        mtgAppId: String?,
        mtgAppKey: String?,
        splashId: String?,
        rewardId: String?,
        interId: String?,
        bannerId: String?
    ) {
        Log.i(TAG, "=== 设置服务端广告配置 ===")
        // Each argument is applied only when non-empty, so passing null or "" leaves the current
        // value in place.
        if (!TextUtils.isEmpty(mtgAppId)) {
            appId = mtgAppId
            Log.i(TAG, "服务端配置 AppID: $mtgAppId")
        }
        if (!TextUtils.isEmpty(mtgAppKey)) {
            appKey = mtgAppKey
            Log.i(TAG, "服务端配置 AppKey: ***")
        }
        if (!TextUtils.isEmpty(splashId)) {
            if (splashIds == null) splashIds = LinkedHashMap()
            // The value is stored under the key "All". If the map was already loaded from the
            // asset, its other entries stay; if it was null, it now holds only this entry, so the
            // asset is never read for this type.
            splashIds!!["All"] = splashId!!
            Log.i(TAG, "服务端配置 SplashID: $splashId")
        }
        if (!TextUtils.isEmpty(rewardId)) {
            if (rewardedIds == null) rewardedIds = LinkedHashMap()
            rewardedIds!!["All"] = rewardId!!
            Log.i(TAG, "服务端配置 RewardID: $rewardId")
        }
        if (!TextUtils.isEmpty(interId)) {
            if (interstitialIds == null) interstitialIds = LinkedHashMap()
            interstitialIds!!["All"] = interId!!
            Log.i(TAG, "服务端配置 InterstitialID: $interId")
        }
        if (!TextUtils.isEmpty(bannerId)) {
            if (bannerIds == null) bannerIds = LinkedHashMap()
            bannerIds!!["All"] = bannerId!!
            Log.i(TAG, "服务端配置 BannerID: $bannerId")
        }
        Log.i(TAG, "=== 服务端广告配置设置完成 ===")
    }

    // Banner安全横幅广告ID映射
    private var bannerIds: LinkedHashMap<String, String>? = null


    // ==================== 等待服务端广告配置的方法 ====================

    /**
     * 等待服务端广告配置
     *
     * @param timeoutMs 超时时间（毫秒）
     * @return 服务端广告配置SheetData，如果超时则返回状态为3的配置
     */
    suspend fun waitForServerAdConfig(timeoutMs: Long): SheetData {
        // Polls about every 100 ms; for example, timeoutMs = 1000 gives roughly ten checks. A zero
        // or negative timeout skips the loop entirely. If the reflective call fails, it counts as
        // not ready, so the loop runs until the timeout.
        val startTime = System.currentTimeMillis()

        while (System.currentTimeMillis() - startTime < timeoutMs) {
            val ready = (callAdConfigMethod("isServerAdConfigReady") as? Boolean) ?: false
            if (ready) {
                return readServerAdConfig() // 返回服务器的真实配置
            }

            // 每100ms检查一次
            delay(100L)
        }

        // After the timeout, whatever values are available are still read, but the status is
        // forced to 3 while every other field is copied.
        val original = readServerAdConfig()
        // 关键：如果超时了，强制把状态改为3
        return SheetData(
            status = 3,
            interNumber = original.interNumber,
            siteUrl = original.siteUrl,
            imgUrl = original.imgUrl,
            adsText = original.adsText,
            countdown = original.countdown,
            combineInterNumber = original.combineInterNumber,
            accessBtnText = original.accessBtnText,
            popupWords = original.popupWords
        )
    }

    /**
     * 通过反射调用 AdConfig 的静态方法
     */
    private fun callAdConfigMethod(methodName: String): Any? {
        // Only a no-argument method declared on AdConfig itself can be invoked with a null
        // receiver. Any exception returns null, and callers then fall back to their defaults.
        return try {
            AdConfig::class.java.getDeclaredMethod(methodName).invoke(null)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 读取服务端广告配置（Server 优先，Android 本地兜底）
     */
    private fun readServerAdConfig(): SheetData {
        // --- 尝试拿服务器数据 ---
        val serverStatus = (callAdConfigMethod("getServerStatusType") as? Int) ?: 3
        val serverImg = (callAdConfigMethod("getServerImageOfAds") as? String) ?: ""
        val serverSplash = (callAdConfigMethod("getServerOpenScreenImage") as? String) ?: ""
        // The title is reached in two steps: getServerConfig returns an object, and getTitleOfAds
        // is looked up on that object's own class.
        val serverTitle = try {
            val mConfig = AdConfig::class.java.getDeclaredMethod("getServerConfig").invoke(null)
            mConfig?.javaClass?.getDeclaredMethod("getTitleOfAds")?.invoke(mConfig) as? String ?: ""
        } catch (e: Exception) { "" }
        val serverBtn = (callAdConfigMethod("getExternalModeButtonText") as? String) ?: ""
        val serverAdType = (callAdConfigMethod("getServerNumberOfAds") as? Int) ?: 3
        val serverPopup = try {
            // A result that is not a list gives an empty list; elements that are not strings, and
            // empty strings, are dropped.
            when (val res = AdConfig::class.java.getDeclaredMethod("getPopupWords").invoke(null)) {
                is List<*> -> res.filterIsInstance<String>().filter { it.isNotEmpty() }
                else -> emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
        val serverCountdown = (callAdConfigMethod("getServerButtonCooldown") as? Int) ?: 0

        // --- 从本地文件读取 ---
        var localImg = ""
        var localSplash = ""
        var localTitle = ""
        var localBtn = ""
        var localPopup = ""
        var localPopupList: List<String> = emptyList()

        // When there is no app context, the local values stay empty, and only server values and
        // the defaults apply.
        AppHolder.appContext?.let { context ->
            val preAdPrefs = context.getSharedPreferences("pre_ad_config", Context.MODE_PRIVATE)
            localImg = preAdPrefs.getString("image_of_ads", "") ?: ""
            localSplash = preAdPrefs.getString("open_screen_image", "") ?: ""
            localTitle = preAdPrefs.getString("title_of_ads", "") ?: ""
            localBtn = preAdPrefs.getString("button_text", "") ?: ""
            localPopup = preAdPrefs.getString("popup_words", "") ?: ""

            if (localPopup.isNotEmpty()) {
                // Popup words are stored as one string separated by "|"; for example, "a||b"
                // becomes [a, b], because the empty piece is filtered out.
                localPopupList = localPopup.split("|").filter { it.isNotEmpty() }
            }
        }

        // --- 配置生效逻辑 ---
        val finalImg = serverImg.ifEmpty { localImg }

        // 文字字段：服务器优先，本地兜底，最后默认文案兜底
        val finalAdsText = serverTitle.ifEmpty { localTitle }.ifEmpty { "全网海量小说，免费看!" }
        val finalBtnText = serverBtn.ifEmpty { localBtn }.ifEmpty { "看广告" }

        // siteUrl receives the ads image and imgUrl receives the splash image. When reflection
        // fails, status and interNumber default to 3, countdown to 0 and combineInterNumber to 1.
        // The server popup list wins only if it is non-empty after filtering.
        return SheetData(
            status = serverStatus,
            interNumber = serverAdType,
            siteUrl = finalImg,
            imgUrl = finalSplash(serverSplash, localSplash),
            adsText = finalAdsText,
            countdown = serverCountdown,
            combineInterNumber = (callAdConfigMethod("getServerCombineInterstitial") as? Int) ?: 1,
            accessBtnText = finalBtnText,
            popupWords = if (serverPopup.isNotEmpty()) serverPopup else localPopupList
        )
    }

    /**
     * 辅助方法：处理开屏图兜底
     */
    private fun finalSplash(server: String?, local: String?): String {
        // A null local value becomes "", so the result is never null.
        return if (!server.isNullOrEmpty()) server else (local ?: "")
    }

}
