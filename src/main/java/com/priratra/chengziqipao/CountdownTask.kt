/*
 * Performs a single step on each invocation rather than looping; the counter must hold a non-null
 * Boolean for type 1 and a Number for any other type, or the cast throws.
 */
package com.priratra.chengziqipao

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CountdownTask(
    private val type: Int,
    private val counter: MutableState<Any?>
) : suspend (CoroutineScope) -> Unit {
    /**
     * type 为 1 时：标志为 true 则 10 秒后复位为 false；其余：计数大于 0 时等待 1 秒后减一
     */
    override suspend fun invoke(scope: CoroutineScope) {
        if (type == 1){
            if (counter.value as Boolean) {
                kotlinx.coroutines.delay(10000);
                counter.value = false;
            };
            return;
        }
        if ((counter.value as Number).toInt() > 0) {
            kotlinx.coroutines.delay(1000);
            // A count of 3 becomes 2; a count of zero or below is left unchanged.
            counter.value = (counter.value as Number).toInt() - 1; 
        };
    }
}
