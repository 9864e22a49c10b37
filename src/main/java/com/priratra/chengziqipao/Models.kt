/*
 * Data types shared across the app. UiState says which screen is shown and HomeTab lists the
 * bottom tabs. Serializable types describe books, chapters, categories and config read from the
 * API, and plain types hold query, filter and load state. Fields with defaults may be missing from
 * the JSON, while fields without defaults must be present.
 */
package com.priratra.chengziqipao

import kotlinx.serialization.Serializable

/** 主界面的页面状态 */
sealed class UiState {
    object Splash : UiState()
    object WelfareGate : UiState()
    object Content : UiState()
    object Search : UiState()
    object NowPlaying : UiState()
    object History : UiState()
    object Profile : UiState()
    /** 阅读器：一本书的某一章 */
    data class Reader(val bookId: Int, val episodeId: Int) : UiState()
    /** 视频播放 */
    data class Video(val book: BookSummary) : UiState()
    /**
     * Separate from the top-level BookDetail data class, which it shadows inside UiState.
     */
    data class BookDetail(val book: BookSummary) : UiState()
    /**
     * Shadows the top-level Category class inside UiState, and its id and name are plain strings.
     */
    data class Category(val id: String, val name: String) : UiState()
    data class Chapters(val type: String, val book: BookSummary?, val bookId: Int) : UiState()
    data class WebPage(val title: String, val url: String) : UiState()

    /** 启动页、福利页和全屏播放页（阅读器、视频）：不用脚手架的内边距，也不显示底部标签 */
    val isFullScreen: Boolean get() = this == Splash || this == WelfareGate || this is Reader || this is Video
}

/**
 * Declaration order is the bottom-bar order, because AppRoot iterates values().
 */
enum class HomeTab { Home, Bookstore, Bookshelf, Category, Player, Profile }

@Serializable
data class BookSummary(
    val id: Int,
    val title: String,
    val author: String = "",
    val coverUrl: String? = null,
    val sourceUrl: String? = null,
    /** "audio"、"video" 或 "reading" */
    val type: String = "reading",
    val category: String = "",
    val intro: String = "",
) {
    /**
     * Type and id together keep an audio book and a reading book with the same id apart. Example:
     * type "audio" and id 7 give "audio-7".
     */
    fun listKey(): String = "$type-$id"
}

@Serializable
data class Episode(
    val id: Int = 0,
    val sortOrder: Int = 0,
    val title: String = "",
    val content: String? = null,
    val contentUrl: String? = null,
    val textUrl: String? = null,
    val sourcePageUrl: String? = null,
    val audioUrl: String? = null,
)

/**
 * The reader orders chapters, while the home list counts episodes when chapters is empty.
 */
@Serializable
data class BookDetail(
    val book: BookSummary,
    val episodes: List<Episode> = emptyList(),
    val chapters: List<Episode> = emptyList(),
)

@Serializable
data class Category(val code: String, val name: String)

@Serializable
data class HomeConfigSection(val id: String, val key: String, val title: String = "", val query: String = "")

/**
 * Every field has a default, so an empty JSON object decodes.
 */
@Serializable
data class SystemInfo(
    val appId: String = "",
    val appKey: String = "",
    val firstUnitIds: Map<String, String> = emptyMap(),
    val secondUnitIds: Map<String, String> = emptyMap(),
    val thirdUnitIds: Map<String, String> = emptyMap(),
)

@Serializable
data class BookPage(val items: List<BookSummary> = emptyList(), val total: Int = 0)

@Serializable
data class ListenConfig(val title: String = "", val sections: List<HomeConfigSection> = emptyList())

data class HomeQuery(val text: String = "")

/**
 * Unless set otherwise, the home query asks for 20 items.
 */
data class HomeFilter(val category: String? = null, val limit: Int = 20)

interface LoadState

object IdleLoadState : LoadState

object LoadedLoadState : LoadState
