/*
 * Mirrors each emitted connection flag into the state's xmppOnline field, keeping every other
 * field as copied.
 */
package im.qilin.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class OnlineFlagCollector(
    private val viewModel: DialogsViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._state.update { it.copy(xmppOnline = value) }
    }
}
