/*
 * Runs the model's system reload every time the upstream emits a Unit signal.
 */
package im.qilin.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class SystemPullCollector(
    private val model: ChatViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model.applySystemReload()
    }
}
