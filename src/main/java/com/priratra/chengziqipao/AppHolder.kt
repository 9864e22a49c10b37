package com.priratra.chengziqipao

import android.content.Context

object AppHolder {
    var appContext: Context? = null
    val context: Context get() = appContext!!
    lateinit var repository: BookRepository
}

/** 从书源页面读取章节列表 */
suspend fun Context.loadChapters(sourceUrl: String): List<Episode> = TODO()
