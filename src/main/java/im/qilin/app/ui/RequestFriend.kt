/*
 * Sends a friend request on the IO dispatcher and calls done whatever the outcome. A null result
 * marks the request as sent and returns to the main info page. Any other result is shown in a
 * toast as the error.
 */
package im.qilin.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import im.qilin.app.data.ChatRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestFriend(
    context: Context,
    dialogId: String,
    chat: ChatRepository,
    peer: String,
    note: String,
    friendSent: MutableState<Boolean>,
    page: MutableState<InfoPage>,
    done: () -> Unit,
) {
    // Falls back to the dialog id when no peer JID is known.
    val err = withContext(Dispatchers.IO) {
        chat.requestFriendByJid(if (peer.isBlank()) dialogId else peer, note)
    }
    done()
    if (err == null) {
        friendSent.value = true
        showToast(
            context,
            "已发送申请"
        )
        page.value = InfoPage.Main
    } else {
        showToast(context, err)
    }
}
