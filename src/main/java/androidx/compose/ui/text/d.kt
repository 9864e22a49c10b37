package androidx.compose.ui.text

/** Ktor 插件配置 */
class d(private val type: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) { TODO() }
}
