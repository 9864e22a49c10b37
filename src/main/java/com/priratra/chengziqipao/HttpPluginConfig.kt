/*
 * Configures Ktor client plugins through a single callable. Code 28 sets the timeouts, and any
 * other code installs JSON content negotiation with JsonConfig.json.
 */
package com.priratra.chengziqipao

import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.serialization.kotlinx.json.json

/** Ktor 插件配置：28 超时，29 JSON 内容协商 */
class HttpPluginConfig(private val type: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        // Any code other than 28 takes the negotiation branch, so p1 must then be a
        // ContentNegotiationConfig or the cast throws.
        if (type == 28) {
            (p1 as HttpTimeoutConfig).apply {
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 15_000
                // The whole request is capped at 20 s, above the 10 s connect limit and the 15 s
                // socket limit.
                requestTimeoutMillis = 20_000
            }
        } else {
            (p1 as ContentNegotiationConfig).json(JsonConfig.json)
        }
    }
}
