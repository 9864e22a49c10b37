package com.priratra.chengziqipao

import androidx.compose.runtime.MutableState

/** 记录当前页面与标签，并让页面切换主界面状态 */
class NavigatorHost(private val uiState: MutableState<UiState>) {
    fun onScreenChanged(screen: UiState, tab: HomeTab) { TODO() }
}
