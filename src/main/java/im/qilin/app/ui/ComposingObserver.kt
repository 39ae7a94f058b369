/*
 * Collects the composing-stamp state flow and passes each map to ComposingCollector for this view
 * model.
 */
package im.qilin.app.ui

import kotlinx.coroutines.flow.StateFlow

internal class ComposingObserver(
    private val flow: StateFlow<Map<String, Long>>,
    private val viewModel: ChatViewModel,
) {
    suspend operator fun invoke() {
        flow.collect(ComposingCollector(viewModel))
    }
}
