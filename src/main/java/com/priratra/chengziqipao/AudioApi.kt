package com.priratra.chengziqipao

import kotlinx.serialization.json.Json

/** 应用的后端接口客户端 */
object AudioApi {
    /** 应用的 HTTP 客户端，按 LambdaDispatcher(6) 构建 */
    val client: io.ktor.client.HttpClient get() = TODO()

    /** GET 后端地址 [path]（以 / 开头，可带查询串），返回正文 */
    suspend fun getText(path: String): String = TODO()

    /** GET 后端地址 [path] 并按 JsonConfig.json 解析 */
    suspend inline fun <reified T> get(path: String): T = JsonConfig.json.decodeFromString(getText(path))

    data class HomeSnapshot(val sections: List<HomeConfigSection>)
}

object NetworkConfig {
    val endpoints: List<String> get() = TODO()
}

object JsonConfig {
    val json: Json = Json { ignoreUnknownKeys = true }
}
