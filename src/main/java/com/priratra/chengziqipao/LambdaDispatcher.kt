/*
 * Acts as one shared function object for many small callbacks: the type number fixed at
 * construction picks a case, and the untyped argument is cast to what that case expects, so an
 * argument of the wrong type throws ClassCastException. The HTTP client setup runs through cases
 * 6, 7 and 8, each handing a new dispatcher to the next as a nested configuration block.
 */
package com.priratra.chengziqipao

import android.widget.FrameLayout

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

import dns.AppDns

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttpConfig
import io.ktor.client.plugins.HttpRedirect
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation

import kotlinx.serialization.json.JsonBuilder

import java.io.File
import java.util.Locale

import okhttp3.OkHttpClient

internal class LambdaDispatcher(private val type: Int) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        return when (type) {
            0 -> (p1 as File).isFile
            1 -> (p1 as BookSummary).listKey()
            // Parses capture group 1 as a decimal number: group "12" gives 12, and a missing or
            // non-numeric group gives null.
            2 -> (p1 as MatchResult).groupValues.getOrNull(1)?.toIntOrNull(10)
            3 -> (p1 as BookSummary).id
            4 -> (p1 as BookSummary).id
            // Makes the item span the full width of its lazy grid row.
            5 -> GridItemSpan(currentLineSpan = (p1 as LazyGridItemSpanScope).maxLineSpan)
            6 -> {
                // HTTP 客户端：重定向、超时、内容协商，并配置 OkHttp 引擎
                val item = p1 as HttpClientConfig<OkHttpConfig>
                NetworkConfig.endpoints
                item.install(HttpRedirect);
                item.install(HttpTimeout, HttpPluginConfig(28));
                item.install(ContentNegotiation, HttpPluginConfig(29));
                // Case 7 then passes case 8 to the OkHttp config, so the three blocks run nested
                // in that order.
                item.engine(LambdaDispatcher(7) as OkHttpConfig.() -> Unit);
                Unit
            }
            7 -> {
                (p1 as OkHttpConfig).config(LambdaDispatcher(8) as OkHttpClient.Builder.() -> Unit);
                Unit
            }
            8 -> {
                val item = p1 as OkHttpClient.Builder
                item.dns(AppDns());
                // Passing null leaves the OkHttp client with no HTTP response cache.
                item.cache(null);
                Unit
            }
            9 -> {
                (p1 as JsonBuilder).apply {
                isLenient = true;
                ignoreUnknownKeys = true;
                }
                Unit
            }
            // Cases 10 to 19 each build the next ReaderUiState through withChanges and differ only
            // in the flags, value, message and trailing number they pass.
            10 -> ReaderUiState.withChanges(p1 as ReaderUiState, false, false, 0, null, null, 0, 0, null, null, 0.0f, null, 16377)
            11 -> {
                val state = p1 as ReaderUiState
                // Unlike case 10, this carries the current lastValue forward into the new state.
                ReaderUiState.withChanges(state, false, false, 0, null, null, state.lastValue, 0, null, null, 0.0f, null, 16121)
            }
            // Byte 10 gives "0A"; unlike case 20, the result is upper case.
            12 -> "%02x".format(p1 as Byte).uppercase(Locale.US)
            13 -> "%02x".format(p1 as Byte).uppercase(Locale.US)
            14 -> ReaderUiState.withChanges(p1 as ReaderUiState, false, true, 0, null, null, 0, 0, null, null, 0.0f, null, 16377)
            15 -> ReaderUiState.withChanges(p1 as ReaderUiState, true, false, 0, null, null, 0, 0, null, null, 0.0f, null, 16377)
            16 -> ReaderUiState.withChanges(p1 as ReaderUiState, false, false, 0, null, null, ReaderDefaults.defaultValue, 0, null, null, 0.0f, null, 16127)
            17 -> ReaderUiState.withChanges(p1 as ReaderUiState, false, false, 0, null, null, ReaderDefaults.defaultValue, 0, null, null, 0.0f, null, 16121)
            18 -> ReaderUiState.withChanges(p1 as ReaderUiState, false, false, 0, null, null, 0, 0, null, null, 0.0f, "章节加载失败，请重试", 8189)
            19 -> ReaderUiState.withChanges(p1 as ReaderUiState, false, false, 0, null, null, 0, 0, null, null, 0.0f, "语音播放失败", 8185)
            // Masks the byte to the range 0 to 255 and pads it to two digits: byte -1 gives "ff"
            // and byte 10 gives "0a".
            20 -> ((p1 as Byte).toInt() and 0xff).toString(16).padStart(2, '0')
            21 -> {
                p1 as FrameLayout
                Unit
            }
            22 -> {
                val canvas = p1 as DrawScope
                // Both circles sit partly outside the canvas; this one has radius 60 and is
                // centred 30 px right of the right edge and 30 px above the top.
                canvas.drawCircle(
                    color = Color(0xFFFFD700).copy(alpha = 0.3f),
                    radius = 120f / 2,
                    center = Offset(canvas.size.width + 30f, -30f)
                )
                canvas.drawCircle(
                    color = Color(0xFFFFD700).copy(alpha = 0.2f),
                    radius = 80f / 2,
                    center = Offset(-20f, canvas.size.height - 100f)
                )
                Unit
            }
            23 -> {
                (p1 as JsonBuilder).apply {
                    isLenient = true
                    // Unlike case 9, unknown keys still fail, but null or unknown enum values for
                    // fields that have defaults fall back to those defaults.
                    coerceInputValues = true
                }
                Unit
            }
            // 十进制字符实体转为字符，解析失败时保留原文
            24 -> {
                val match = p1 as MatchResult
                // For group "65" this returns "A".
                match.groupValues.getOrNull(1)?.toIntOrNull(10)?.toChar()?.toString() ?: match.value
            }
            // 十六进制字符实体转为字符，解析失败时保留原文
            25 -> {
                val match = p1 as MatchResult
                // For group "41" this also returns "A".
                match.groupValues.getOrNull(1)?.toIntOrNull(16)?.toChar()?.toString() ?: match.value
            }
            // Prepends two full-width ideographic spaces.
            26 -> "　　" + (p1 as String)
            27 -> (p1 as BookSummary).id
            28 -> WelfareAdapter.itemKey(p1 as WelfareItem)
            
            else -> {
                // Only checks that the argument is a Boolean and then returns Unit; case 21 does
                // the same for a FrameLayout.
                p1 as Boolean
                Unit
            }
        }
    }
}
