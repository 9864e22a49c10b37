/*
 * Draws the welfare page and fetches its link list. WelfareGateScreen lists fixed reward rows
 * whose buttons share one cooling flag. A press sets the flag, asks AdManager for a rewarded ad
 * and shows the outcome as a message, and CountdownTask is run against the flag again each time it
 * changes. WelfareGateConfig keeps a Compose-observed url list that it refreshes from the backend.
 */
package com.priratra.chengziqipao

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

data class WelfareItem(val id: String, val title: String)

object WelfareAdapter {
    /**
     * Keys a row by its id.
     */
    fun itemKey(item: WelfareItem): Any = item.id
}

/** 福利页配置 */
class WelfareGateConfig(private val repository: BookRepository) {
    /**
     * Compose state, so screens reading it recompose when refresh stores a new list.
     */
    var urls: List<String> by mutableStateOf(emptyList())

    /** 从后端重新读取福利链接；取不到时保留原来的 */
    suspend fun refresh() {
        // Only a successful response replaces the list; any exception from the request is caught
        // and the old urls stay.
        runCatching { AudioApi.get<List<String>>("/api/welfare/urls") }.onSuccess { urls = it }
    }
}

private val welfareItems = listOf(
    WelfareItem("listen", "看视频，免费畅听有声书"),
    WelfareItem("read", "看视频，全本小说免费读"),
    WelfareItem("no_ads", "看视频，30分钟内免广告"),
)

/** 福利页：看激励视频领取福利，按钮冷却 10 秒；进入后到主界面 */
@Composable
fun WelfareGateScreen(adManager: AdManager, onDone: () -> Unit) {
    // An Any? state starting at false. Buttons are enabled only while it equals false exactly, so
    // any other value disables every row.
    val cooling = remember { mutableStateOf<Any?>(false) }
    var message by remember { mutableStateOf("") }
    // Keyed on the flag's value, so the task is relaunched with this scope at first composition
    // and after every change.
    LaunchedEffect(cooling.value) { CountdownTask(1, cooling)(this) }
    Column(Modifier.fillMaxSize().background(Color(0xFFFFF8E1)).padding(16.dp)) {
        Text("福利中心", fontSize = 22.sp)
        Spacer(Modifier.height(12.dp))
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The key is whatever LambdaDispatcher(28) returns for the item. It must be non-null,
            // or the !! throws, and it must be distinct for each row.
            items(welfareItems, key = { LambdaDispatcher(28)(it)!! }) { item ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFFF9800))
                        .drawBehind { LambdaDispatcher(22)(this) }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(item.title, Modifier.weight(1f), color = Color.White)
                    // Setting the flag disables every row's button at once. The message keeps the
                    // last ad result until another result arrives.
                    Button(enabled = cooling.value == false, onClick = {
                        cooling.value = true
                        adManager.showRewarded { ok -> message = if (ok) "领取成功" else "暂无广告，请稍后再试" }
                    }) { Text("领取") }
                }
            }
        }
        if (message.isNotEmpty()) Text(message, Modifier.padding(vertical = 8.dp), color = Color.Gray)
        // Leaves the page whether or not any reward was claimed.
        Button(onClick = onDone, Modifier.fillMaxWidth()) { Text("立即进入") }
    }
}
