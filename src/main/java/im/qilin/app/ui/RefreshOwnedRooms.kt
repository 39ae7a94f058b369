/*
 * Reloads owned chatrooms on the IO dispatcher and publishes the list into a Compose state.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ChatroomDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshOwnedRooms(
    account: AccountRepository,
    state: MutableState<List<ChatroomDto>>,
) {
    val rooms = withContext(Dispatchers.IO) { loadOwnedRooms(account) }
    // This runs after withContext returns, so the state is written on the caller's dispatcher, not
    // IO.
    state.value = rooms
}
