/*
 * Copies each emitted at-bottom flag into shared state, which then holds the latest emitted value.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class StickToBottomCollector(
    private val stickToBottomDelegate: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(atBottom: Boolean) {
        stickToBottomDelegate.value = atBottom
    }
}
