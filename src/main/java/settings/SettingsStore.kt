/*
 * Keeps string settings in one private SharedPreferences file. put applies the write
 * asynchronously, and get returns null for a missing key.
 */
package settings

import android.content.Context

/** 应用的键值存储 */
class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun get(key: String): String? = prefs.getString(key, null)
}
