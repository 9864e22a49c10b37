/*
 * Routes all backend and book-source HTTP traffic through one lazily built Ktor client on the
 * OkHttp engine. getText prefixes the backend base URL, getUrl performs the request and rejects
 * non-2xx answers, and get decodes the text with the shared JsonConfig.json. NetworkConfig exposes
 * the same base URL as a one-entry list.
 */
package com.priratra.chengziqipao

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.engine.okhttp.OkHttpConfig
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.IOException

/** 应用的后端接口客户端 */
object AudioApi {
    /** 应用的 HTTP 客户端，按 LambdaDispatcher(6) 构建 */
    @Suppress("UNCHECKED_CAST")
    val client: HttpClient by lazy {
        // Built once on first access and then shared by every request in the process.
        HttpClient(OkHttp, LambdaDispatcher(6) as HttpClientConfig<OkHttpConfig>.() -> Unit)
    }

    /** GET 后端地址 [path]（以 / 开头，可带查询串），返回正文 */
    suspend fun getText(path: String): String = getUrl(AdSettings.apiBaseUrl() + path)

    /** GET 完整地址，可带 Referer；非 2xx 应答抛出 IOException */
    suspend fun getUrl(url: String, referer: String? = null): String {
        val response = client.get(url) { referer?.let { header(HttpHeaders.Referrer, it) } }
        // The status is checked before the body is read, so an error page is never returned as
        // text; the message carries the code and the URL.
        if (!response.status.isSuccess()) throw IOException("HTTP ${response.status.value}：$url")
        return response.bodyAsText()
    }

    /** GET 后端地址 [path] 并按 JsonConfig.json 解析 */
    suspend inline fun <reified T> get(path: String): T = JsonConfig.json.decodeFromString(getText(path))

    /** 首页接口的应答 */
    @Serializable
    data class HomeSnapshot(val sections: List<HomeConfigSection>, val items: List<BookSummary> = emptyList())
}

object NetworkConfig {
    /**
     * A getter, so the system property is read again on each access.
     */
    val endpoints: List<String> get() = listOf(AdSettings.apiBaseUrl())
}

object JsonConfig {
    /** 忽略未知字段、宽松解析，不合类型的值取默认值 */
    val json: Json = Json { LambdaDispatcher(9)(this); LambdaDispatcher(23)(this) }
}
