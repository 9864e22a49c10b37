package com.priratra.chengziqipao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

data class WelfareItem(val id: String, val title: String)

object WelfareAdapter {
    fun itemKey(item: WelfareItem): Any = TODO()
}

/** 福利页配置 */
class WelfareGateConfig(private val repository: BookRepository) {
    var urls: List<String> by mutableStateOf(emptyList())
    suspend fun refresh() { TODO() }
}

@Composable
fun WelfareGateScreen(adManager: AdManager, onDone: () -> Unit) {
}
