package com.priratra.chengziqipao

import androidx.compose.runtime.Composable

@Composable
fun SplashScreen(sheet: SheetData, adManager: AdManager, onFinish: () -> Unit) {
}
