/*
 * Polls chatroom entry every 350 ms until cancelled, pushing room details and a status line to the
 * view model. While a role is held, it reloads details every ten seconds and refreshes messages on
 * entry or when history is cleared.
 */
package im.qilin.app.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import im.qilin.app.AppContainer
import im.qilin.app.data.ChatroomDto
import im.qilin.app.data.SessionRuntime
import im.qilin.xmpp.XmppStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun watchChatroomEntry(
    kind: String,
    roomJid: String,
    dialogId: String?,
    container: AppContainer,
    runtime: SessionRuntime,
    vm: ChatViewModel,
    entryError: MutableState<String>,
    accountToken: String,
) {
    // Only chatrooms whose dialog id equals the room JID are watched, which also guarantees the
    // later dialogId!! is non-null.
    if (kind != "chatroom" || roomJid != dialogId) return
    val chatRepository = container.chatRepository()
    var nextResourceCheck = 0L
    var resourceChecked = false
    var detail: ChatroomDto? = null
    while (true) {
        val xmpp = runtime.xmpp()
        val role = if (runtime.activeChatroom == dialogId) xmpp?.chatroomRole(dialogId!!) else null
        val now = SystemClock.elapsedRealtime()
        // The priority is entry error, then the muted visitor role, then any role with no text,
        // then connecting or not connected.
        val status = when {
            entryError.value.isNotBlank() -> entryError.value
            role == "visitor" -> "禁言中"
            role != null -> ""
            !resourceChecked -> if (xmpp?.status?.value in setOf(XmppStatus.Offline, XmppStatus.Error)) "消息通道未连接" else "正在进入聊天室…"
            else -> "消息通道未连接"
        }
        vm.updateChatroom(detail, status)

        // A role regained after being lost forces an immediate reload, because resourceChecked was
        // reset to false.
        if (role != null && (now >= nextResourceCheck || !resourceChecked)) {
            val oldClearAt = detail?.historyClearedAt
            val nextDetail = withContext(Dispatchers.IO) {
                chatRepository.chatroomDetails(dialogId!!)?.also {
                    chatRepository.rememberChatroom(it, accountToken)
                }
            }
            // A failed lookup keeps the previous details.
            if (nextDetail != null) detail = nextDetail
            nextResourceCheck = now + 10_000L
            if (!resourceChecked || oldClearAt != detail?.historyClearedAt) vm.refresh()
        }
        resourceChecked = role != null
        delay(350L)
    }
}
