package settings

import android.content.Context

/** 应用的键值存储 */
class SettingsStore(context: Context) {
    fun put(key: String, value: String) { TODO() }
    fun get(key: String): String? = TODO()
}
