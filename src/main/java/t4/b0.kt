package t4

import com.priratra.chengziqipao.Episode

object b0 {
    @JvmStatic
    fun D(list: List<Episode>): List<Episode> = TODO()
}
