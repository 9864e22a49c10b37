package t4

import com.priratra.chengziqipao.Episode

object b0 {
    /** 章节按阅读顺序排列 */
    @JvmStatic
    fun D(list: List<Episode>): List<Episode> = list.sortedBy { it.sortOrder }
}
