/*
 * Applies an auto-delete sweep to the chat state by dropping messages older than the sweep's floor
 * and adopting its hours.
 */
package im.qilin.app.ui

import im.qilin.app.data.AutoDeleteSweep
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AutoDeleteSweepCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<AutoDeleteSweep> {
    override suspend fun emit(value: AutoDeleteSweep) {
        // Accept the exact dialog id or the same group id and domain with a different prefix.
        val evDevice = value.dialogId.substringAfter("group-")
        val myDevice = viewModel.dialogId.substringAfter("group-")
        // Example: group-abc and xgroup-ABC reduce to abc and ABC, which match because case is
        // ignored.
        if (value.dialogId != viewModel.dialogId && !evDevice.equals(myDevice, true)) return
        viewModel._state.update { st ->
            val ttl = if (value.hours > 0) value.hours else st.autoDeleteHours
            val kept = st.messages.filter { m ->
                if (value.floor.isBlank() || m.createdAt >= value.floor) return@filter true
                // Older autodelete and history-cleared notices survive the sweep.
                m.noticeKind == "autodelete" || m.noticeKind == "history-cleared"
            }
            st.copy(messages = kept, autoDeleteHours = ttl)
        }
    }
}
