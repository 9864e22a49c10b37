/*
 * Checks that ad ids come from the asset-backed configuration until AdManager.initialize supplies
 * server ids. Also checks that ads with no fill still answer their callers.
 */
package com.priratra.chengziqipao

import app.ads.AdConfigUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdIdsTest {
    @Test
    fun assetIdsUntilServerIdsTakeOverAndUnfilledAdsLetCallersGoOn() {
        // Clears the cached fields so this run reads the asset values again rather than values
        // left by another test.
        resetFields(AdConfigUtils, "placementJson", "rewardedIds", "interstitialIds", "splashIds", "appId", "appKey")
        val context = RuntimeEnvironment.getApplication()
        assertEquals("asset-app-id", AdConfigUtils.getAppId(context))
        assertEquals(mapOf("welfare" to "asset-reward-1"), AdConfigUtils.getRewardedIds(context))
        val ads = AdManager()
        ads.initialize(context, AdInitParams("5710001", "key", "s1", "r1", ""))
        assertEquals("5710001" to "key", AdConfigUtils.getAppId(context) to AdConfigUtils.getAppKey(context))
        // The server params replace the app id and key and add a rewarded id under All. The asset
        // interstitial ids stay as they were.
        assertEquals(mapOf("welfare" to "asset-reward-1", "All" to "r1"), AdConfigUtils.getRewardedIds(context))
        assertEquals(mapOf("chapter" to "asset-inter-1"), AdConfigUtils.getInterstitialIds(context))
        val results = mutableListOf<Any>()
        ads.showSplash { results += "splash" }
        ads.showRewarded { results += it }
        // With no ad to show, the splash callback still fires and the rewarded callback reports
        // false, in that order.
        assertEquals(listOf("splash", false), results)
    }
}
