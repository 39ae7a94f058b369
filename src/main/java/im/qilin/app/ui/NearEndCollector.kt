/*
 * Forwards each true value from a Boolean flow to the callback.
 */
package im.qilin.app.ui

import kotlinx.coroutines.flow.FlowCollector

/** 收集是否接近末尾的状态，接近末尾时回调 onNearEnd。 */
internal class NearEndCollector(
    private val onNearEnd: () -> Unit,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // Repeated true values fire the callback again; false does nothing.
        if (value) onNearEnd()
    }

}
