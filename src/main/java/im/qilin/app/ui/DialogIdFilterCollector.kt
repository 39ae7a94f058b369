/*
 * Forwards to the wrapped collector only strings equal to the model's dialogId.
 */
package im.qilin.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class DialogIdFilterCollector(
    private val collector: FlowCollector<String>,
    private val model: ChatViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // dialogId is read on every emit, so a change takes effect immediately.
        if (value != model.dialogId) return
        collector.emit(value)
    }
}
