/*
 * Holds the main UI state the app renders, plus the last screen and tab reported to it. navigate
 * writes that state, onScreenChanged records what is shown, and each newly built host becomes
 * NavigatorHost.current.
 */
package com.priratra.chengziqipao

import androidx.compose.runtime.MutableState

/** 记录当前页面与标签，并让页面切换主界面状态 */
class NavigatorHost(private val uiState: MutableState<UiState>) {
    /**
     * Read from uiState once at construction. After that, only onScreenChanged changes it;
     * navigate does not.
     */
    var screen: UiState = uiState.value
        private set
    var tab: HomeTab = HomeTab.Home
        private set

    /** 主界面状态本身，供只认 MutableState 的调用方（如 SummaryClickHandler 的 pageState） */
    @Suppress("UNCHECKED_CAST")
    val page: MutableState<Any> get() = uiState as MutableState<Any>

    init {
        current = this
    }

    fun onScreenChanged(screen: UiState, tab: HomeTab) {
        this.screen = screen
        this.tab = tab
    }

    /** 书单、书架等页面经此切换主界面状态（如 Chapters、Reader） */
    fun navigate(state: UiState) {
        uiState.value = state
    }

    companion object {
        /** 应用当前的导航，供没有导航参数的页面使用 */
        var current: NavigatorHost? = null
    }
}
