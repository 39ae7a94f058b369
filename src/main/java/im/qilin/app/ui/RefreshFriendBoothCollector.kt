/*
 * Flow collector that runs refreshFriendBooth on the view model for every emitted signal.
 */
package im.qilin.app.ui

import kotlinx.coroutines.flow.FlowCollector

private class RefreshFriendBoothCollector(
    private val viewModel: DialogsViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.refreshFriendBooth()
    }
}
