/*
 * Renders the accept and reject pills for one friend request; each click passes the shared states
 * and dto to actOnFriendRequest along with the action string. busyId and busyAction are shared
 * across every row given the same states. A non-empty busyId disables both pills, and only the
 * pill whose row id and action both match shows its busy label.
 */
package im.qilin.app.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import im.qilin.app.data.FriendRequestDto
import im.qilin.app.data.FriendRequestsRepository
import im.qilin.xmpp.XmppSession

import kotlinx.coroutines.CoroutineScope

/**
 * 好友请求行中的「通过」与「拒绝」按钮。
 */
@Composable
fun FriendRequestRowActions(
    scope: CoroutineScope,
    repo: FriendRequestsRepository,
    xmpp: () -> XmppSession?,
    context: Context,
    onChanged: () -> Unit,
    dto: FriendRequestDto,
    busyId: MutableState<String>,
    busyAction: MutableState<String>,
    incoming: MutableState<List<FriendRequestDto>>,
    outgoing: MutableState<List<FriendRequestDto>>,
    incomingMore: MutableState<Boolean>,
    outgoingMore: MutableState<Boolean>,
    ) {
            Row(
                modifier = Modifier.padding(end = 4.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // enabled checks only that busyId is empty, so while any request given these
                // states is in progress, this row's buttons are disabled too. busy also requires
                // this row's id, and busyAction must equal "accept".
                SmallPill(
                    label = "通过",
                    ringColor = WebColors.green,
                    textColor = WebColors.green,
                    enabled = busyId.value.isEmpty(),
                    busy = busyId.value == dto.id && busyAction.value == "accept",
                    busyLabel = "通过中…",
                    onClick = { actOnFriendRequest(scope, busyId, busyAction, xmpp, context, onChanged, repo, incoming, outgoing, incomingMore, outgoingMore, dto, "accept") },
                )
                // Same gating as accept, except that busy shows only when busyAction holds exactly
                // "reject". For example, busyId equal to dto.id with busyAction "accept" leaves
                // this pill disabled but not busy.
                SmallPill(
                    label = "拒绝",
                    ringColor = WebColors.rejectBorder,
                    textColor = WebColors.rejectInk,
                    enabled = busyId.value.isEmpty(),
                    busy = busyId.value == dto.id && busyAction.value == "reject",
                    busyLabel = "拒绝中…",
                    onClick = { actOnFriendRequest(scope, busyId, busyAction, xmpp, context, onChanged, repo, incoming, outgoing, incomingMore, outgoingMore, dto, "reject") },
                )
            }
    }
