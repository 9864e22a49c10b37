package com.priratra.chengziqipao

object SectionBooksFetch {
    suspend fun fetch(repository: BookRepository, key: String): List<Any?> = TODO()
}

object BookDetailFetcher {
    suspend fun fetch(book: BookSummary): BookDetail2 = TODO()
}

object HomeQueryFetch {
    suspend fun fetch(query: HomeQuery, filter: HomeFilter): Pair<List<BookSummary>, List<HomeConfigSection>> = TODO()
}

object LocalizedTextFetch {
    suspend fun fetch(payload: String): String = TODO()
}

object ListenConfigMapper {
    fun map(config: ListenConfig): List<HomeConfigSection> = TODO()
}

object ListUtils {
    fun merge(items: List<Any?>, key: String): List<Any?> = TODO()
    fun sectionQuery(section: HomeConfigSection): String = TODO()
    fun arrangeForSection(items: List<BookSummary>, key: String): List<BookSummary> = TODO()
}
