package com.priratra.chengziqipao

data class SheetData(
    val status: Int = 0,
    val interNumber: Int = 0,
    val siteUrl: String = "",
    val imgUrl: String = "",
    val adsText: String = "",
    val countdown: Int = 0,
    val combineInterNumber: Int = 1,
    val accessBtnText: String = "",
    val popupWords: List<String> = emptyList(),
) {
    companion object {
        suspend fun fetch(): SheetData = TODO()
    }
}
