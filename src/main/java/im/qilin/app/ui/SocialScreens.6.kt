package im.qilin.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import im.qilin.app.data.FriendRequestDto
import im.qilin.app.data.FriendRequestsRepository
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun incomingRequestsValue(state: MutableState<List<FriendRequestDto>>): List<FriendRequestDto> = state.value
internal fun outgoingRequestsValue(state: MutableState<List<FriendRequestDto>>): List<FriendRequestDto> = state.value
private fun incomingHasMoreValue(state: MutableState<Boolean>): Boolean = state.value
private fun setIncomingHasMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun outgoingHasMoreValue(state: MutableState<Boolean>): Boolean = state.value
private fun setOutgoingHasMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun loadingValue(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun busyIdValue(state: MutableState<String>): String = state.value
internal fun busyActionValue(state: MutableState<String>): String = state.value

internal suspend fun reloadFriendRequests(
    repository: FriendRequestsRepository,
    incoming: MutableState<List<FriendRequestDto>>,
    outgoing: MutableState<List<FriendRequestDto>>,
    incomingHasMore: MutableState<Boolean>,
    outgoingHasMore: MutableState<Boolean>
) {
    // The load runs on IO; the state writes below happen back on the caller's dispatcher.
    val pageData = withContext(Dispatchers.IO) { repository.load() }
    setIncomingRequests(incoming, pageData.incoming)
    setOutgoingRequests(outgoing, pageData.outgoing)
    setIncomingHasMore(incomingHasMore, pageData.incomingHasMore)
    setOutgoingHasMore(outgoingHasMore, pageData.outgoingHasMore)
}

internal fun actOnFriendRequest(
    scope: CoroutineScope,
    busyId: MutableState<String>,
    busyAction: MutableState<String>,
    xmpp: () -> XmppSession?,
    context: Context,
    onChanged: () -> Unit,
    repository: FriendRequestsRepository,
    incoming: MutableState<List<FriendRequestDto>>,
    outgoing: MutableState<List<FriendRequestDto>>,
    incomingHasMore: MutableState<Boolean>,
    outgoingHasMore: MutableState<Boolean>,
    request: FriendRequestDto,
    action: String
) {
    // Only one request action may run at a time.
    if (busyIdValue(busyId).isNotEmpty()) return
    // request.id must be non-empty: an empty busyId means idle, so it is set before launch to make
    // a second tap return at the guard above.
    setBusyId(busyId, request.id)
    setBusyAction(busyAction, action)
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            runFriendAction(repository, request, action)
        }
        when {
            // This must stay ahead of the general Ok branch, or an accepted request would be sent
            // as a decline.
            result == FriendRequestsRepository.ActionResult.Ok && action == "accept" -> {
                // When xmpp() returns null, the request is still accepted in the repository and
                // the toast still shows.
                xmpp()?.confirmFriend(request.jid, request.name)
                showToast(context, "已通过 ${request.name} 的好友申请")
            }
            // Any action other than "accept" that returns Ok is treated as a decline.
            result == FriendRequestsRepository.ActionResult.Ok -> {
                xmpp()?.declineFriend(request.jid)
                showToast(context, "已拒绝 ${request.name}")
            }
            result == FriendRequestsRepository.ActionResult.Expired -> {
                showToast(context, "申请已过期或已拒绝")
            }
            // Reached for results other than Ok and Expired.
            action == "accept" -> {
                showToast(context, "没有通过这份申请")
            }
            else -> {
                showToast(context, "没有拒绝这份申请")
            }
        }
        reloadFriendRequests(repository, incoming, outgoing, incomingHasMore, outgoingHasMore)
        onChanged()
        // busyId and busyAction are cleared only after the reload and onChanged, so buttons stay
        // locked until the lists are fresh.
        setBusyId(busyId, "")
        setBusyAction(busyAction, "")
    }
}

@Composable
private fun RequestsCard(content: @Composable () -> Unit) {
    // The first padding sits outside the clipped white card; the last one insets content within
    // it.
    Column(
        modifier = Modifier
            .padding(bottom = 4.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}
