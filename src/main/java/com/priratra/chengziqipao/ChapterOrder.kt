/*
 * Sorts chapters by sortOrder. sortedBy is stable, so chapters with equal sortOrder keep their
 * incoming order.
 */
package com.priratra.chengziqipao

object ChapterOrder {
    /** 章节按阅读顺序排列 */
    @JvmStatic
    fun inReadingOrder(list: List<Episode>): List<Episode> = list.sortedBy { it.sortOrder }
}
