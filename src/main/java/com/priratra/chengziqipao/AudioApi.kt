package com.priratra.chengziqipao

import kotlinx.serialization.json.Json

/** 应用的后端接口客户端 */
object AudioApi {
    data class HomeSnapshot(val sections: List<HomeConfigSection>)
}

object NetworkConfig {
    val endpoints: List<String> get() = TODO()
}

object JsonConfig {
    val json: Json = Json { ignoreUnknownKeys = true }
}
