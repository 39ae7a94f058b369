/*
 * Flow collector that calls the view model's peekAfterOnline once per emitted signal.
 */
package im.qilin.app.ui

import kotlinx.coroutines.flow.FlowCollector

private class PeekAfterOnlineCollector(
    private val viewModel: DialogsViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.peekAfterOnline()
    }
}
