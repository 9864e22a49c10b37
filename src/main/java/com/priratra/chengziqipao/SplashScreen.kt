/*
 * Shows the splash until the splash ad has answered and the countdown has run out, or until the
 * button is pressed. Both the effect and the remembered counter are keyed on sheet, so a newly
 * fetched config restarts them. With an empty button text the effect returns at once and no button
 * is drawn.
 */
package com.priratra.chengziqipao

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 启动页：显示广告配置的文案与按钮，请求开屏广告后倒计时进入下一页。
 * 默认的 SheetData() 按钮文案为空；取到的配置总有按钮文案（AdConfigUtils 兜底），此后才开始。
 */
@Composable
fun SplashScreen(sheet: SheetData, adManager: AdManager, onFinish: () -> Unit) {
    val ready = sheet.accessBtnText.isNotEmpty()
    // Held as Any? and read back with an Int cast, so whatever writes it must store an Int. It
    // starts at sheet.countdown.
    val left = remember(sheet) { mutableStateOf<Any?>(sheet.countdown) }
    LaunchedEffect(sheet) {
        if (!ready) return@LaunchedEffect
        // The isActive check keeps a late or repeated callback from resuming the coroutine after
        // it was cancelled or already resumed.
        suspendCancellableCoroutine { cont -> adManager.showSplash { if (cont.isActive) cont.resume(Unit) } }
        val task = CountdownTask(0, left)
        // A countdown of 0 skips the loop entirely, so onFinish follows straight after the ad
        // callback.
        while ((left.value as Int) > 0) task(this)
        onFinish()
    }
    Column(
        Modifier.fillMaxSize().testTag("splash").background(Color(0xFFFFF3E0)).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // 开屏图占位
        Box(Modifier.fillMaxWidth().height(320.dp).background(Color(0xFFFF9800)))
        Spacer(Modifier.height(24.dp))
        Text(sheet.adsText.ifEmpty { "加载中…" }, fontSize = 18.sp)
        Spacer(Modifier.height(24.dp))
        if (ready) {
            // Pressing the button calls onFinish at once, even while the ad or the countdown is
            // still pending.
            Button(onClick = onFinish) {
                val n = left.value as Int
                Text(if (n > 0) "${sheet.accessBtnText} ${n}s" else sheet.accessBtnText)
            }
        }
    }
}
