/*
 * Collects the sweep flow and hands each emission to a new AutoDeleteSweepCollector; collecting a
 * SharedFlow never completes normally.
 */
package im.qilin.app.ui

import im.qilin.app.data.AutoDeleteSweep
import kotlinx.coroutines.flow.SharedFlow

internal class AutoDeleteSweepObserver(
    private val flow: SharedFlow<AutoDeleteSweep>,
    private val viewModel: ChatViewModel,
) {
    suspend operator fun invoke() {
        flow.collect(AutoDeleteSweepCollector(viewModel))
    }
}
