/*
 * For each emitted jid, reloads cached dialogs on the IO dispatcher, rebuilds the state's rows by
 * overlaying that cache, then schedules name resolution.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatroomWire
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

private class RoomNameCollector(
    private val viewModel: DialogsViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val jid = value
        val local = withContext(Dispatchers.IO) { viewModel.dialogs.loadCached() }
        // A room that is no longer in the local cache is dropped from the list.
        val clearTitle = ChatroomWire.isRoomJid(jid) &&
            local.none { it.id == jid }
        // An empty cache still proceeds when a stale room row must be removed.
        if (local.isEmpty() && !clearTitle) return
        viewModel._state.update { st ->
            val base = if (clearTitle) st.dialogs.filterNot { row -> row.id == jid } else st.dialogs
            st.copy(dialogs = viewModel.overlayRows(base, local, keepFriendRequests = true))
        }
        viewModel.scheduleNameResolve()
    }
}
