/*
 * Flow collector that runs refreshSystem on the view model for every emitted signal.
 */
package im.qilin.app.ui

import kotlinx.coroutines.flow.FlowCollector

private class RefreshSystemCollector(
    private val viewModel: DialogsViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.refreshSystem()
    }
}
