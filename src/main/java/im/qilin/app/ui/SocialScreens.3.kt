package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DirectoryHit
import im.qilin.app.data.FriendAddResult
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun getAddFriendQuery(state: MutableState<String>): String {
    return state.value
}

internal fun getAddFriendHits(state: MutableState<List<DirectoryHit>>): List<DirectoryHit> {
    return state.value
}

private fun isAddFriendSearching(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAddFriendSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAddFriendScanning(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAddFriendScanning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAddFriendDialogShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAddFriendDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getAddFriendBusyJid(state: MutableState<String>): String {
    return state.value
}

// Sends a friend request for the hit unless another request is still running,
// then marks the hit as friend or pending in the hit list.
internal fun requestAddFriend(
    scope: CoroutineScope,
    busyJid: MutableState<String>,
    xmpp: () -> XmppSession?,
    onFriendsChanged: () -> Unit,
    context: Context,
    repo: AccountRepository,
    hits: MutableState<List<DirectoryHit>>,
    hit: DirectoryHit
) {
    // An empty busy JID means idle. Any non-empty value blocks every hit, not just the one being
    // added, so only one request runs at a time.
    if (getAddFriendBusyJid(busyJid).isNotEmpty()) return
    // Set before launching so taps made while the request runs are dropped. Each result branch
    // resets it to empty.
    setAddFriendBusyJid(busyJid, hit.jid)
    scope.launch {
        // The repository call runs on the IO dispatcher. The state updates run back on the scope's
        // dispatcher.
        val result = withContext(Dispatchers.IO) { repo.addFriend(hit) }
        when (result) {
            is FriendAddResult.Accepted -> {
                // With no session the confirm is skipped, but the list and toast still update.
                xmpp()?.confirmFriend(result.peerJid, result.name)
                onFriendsChanged()
                // Rereads the list when the result arrives and swaps in a copy for the matching
                // JID, so the state gets a new list.
                setAddFriendHits(hits, getAddFriendHits(hits).map { if (it.jid == hit.jid) it.copy(isFriend = true) else it })
                showToast(context, "${result.name} 已通过好友申请")
                setAddFriendBusyJid(busyJid, "")
            }
            is FriendAddResult.Pending -> {
                xmpp()?.signalSubscribe(result.peerJid)
                setAddFriendHits(hits, getAddFriendHits(hits).map { if (it.jid == hit.jid) it.copy(pending = true) else it })
                showToast(context, "已向 ${result.name} 发送好友申请，等待对方验证")
                setAddFriendBusyJid(busyJid, "")
            }
            is FriendAddResult.Failure -> {
                // An "already" failure still marks the hit as a friend.
                if (result.already) {
                    setAddFriendHits(hits, getAddFriendHits(hits).map { if (it.jid == hit.jid) it.copy(isFriend = true) else it })
                }
                showToast(context, result.message)
                setAddFriendBusyJid(busyJid, "")
            }
        }
    }
}
