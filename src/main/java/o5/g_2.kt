package o5

/** Json 选项 */
class g_2 {
    var a: Boolean = false
    var b: Boolean = false
    var d: Boolean = false
}
