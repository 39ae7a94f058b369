/*
 * Reacts to a flow of at-top flags by asking the view model for older messages.
 */
package im.qilin.app.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class LoadOlderCollector(
    private val viewModel: ChatViewModel,
    private val stateDelegate: State<ChatUiState>,
) : FlowCollector<Boolean> {
    override suspend fun emit(atTop: Boolean) {
        // Nothing is loaded while the message list is still empty.
        if (atTop && stateDelegate.value.messages.isNotEmpty()) {
            viewModel.loadOlder()
        }
    }
}
