/*
 * On each incoming chat message, reloads the cached dialog rows off the main thread, overlays them
 * onto the current state's dialog list, then schedules name resolution.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

private class ChatMessageCollector(
    private val viewModel: DialogsViewModel,
) : FlowCollector<ChatMessageDto> {
    override suspend fun emit(value: ChatMessageDto) {
        val local = withContext(Dispatchers.IO) { viewModel.dialogs.loadCached() }
        // An empty cache leaves both the state and name resolution untouched.
        if (local.isEmpty()) return
        viewModel._state.update { st ->
            st.copy(dialogs = viewModel.overlayRows(st.dialogs, local, keepFriendRequests = true))
        }
        viewModel.scheduleNameResolve()
    }
}
