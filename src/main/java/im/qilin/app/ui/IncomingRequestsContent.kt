/*
 * Renders the incoming friend-request list: a placeholder message when the list is empty,
 * otherwise one RequestRow per request. Tapping a row opens the peer, and the row's actions slot
 * hosts FriendRequestRowActions. The caller's mutable states (both request lists, their "more"
 * flags and the busy id/action pair) are passed straight through so those actions can update them,
 * and this list recomposes from incoming.value.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.qilin.app.data.FriendRequestDto
import im.qilin.app.data.FriendRequestsRepository
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun IncomingRequestsContent(
    incoming: MutableState<List<FriendRequestDto>>,
    token: String?,
    onOpenPeer: (FriendRequestDto) -> Unit,
    scope: CoroutineScope,
    repository: FriendRequestsRepository,
    xmpp: () -> XmppSession?,
    context: Context,
    onChanged: () -> Unit,
    busyId: MutableState<String>,
    busyAction: MutableState<String>,
    outgoing: MutableState<List<FriendRequestDto>>,
    incomingMore: MutableState<Boolean>,
    outgoingMore: MutableState<Boolean>,
) {
    // Reads the state once so that the loop below goes through a single snapshot of the list.
    val rows = incoming.value
    if (rows.isEmpty()) {
        RequestsEmpty("暂无待处理申请")
    } else {
        rows.forEachIndexed { index, row ->
            val status = row.message.trim().ifBlank { "请求添加你为好友" }
            RequestRow(
                row = row,
                status = status,
                last = index == incoming.value.lastIndex,
                token = token,
                onClick = { onOpenPeer(row) },
                actions = {
                    FriendRequestRowActions(
                        scope = scope,
                        repo = repository,
                        xmpp = xmpp,
                        context = context,
                        onChanged = onChanged,
                        dto = row,
                        busyId = busyId,
                        busyAction = busyAction,
                        incoming = incoming,
                        outgoing = outgoing,
                        incomingMore = incomingMore,
                        outgoingMore = outgoingMore,
                    )
                },
            )
        }
    }
}
