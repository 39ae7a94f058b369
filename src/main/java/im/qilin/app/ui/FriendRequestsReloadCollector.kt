/*
 * Acts as a FlowCollector of Unit signals: each emission reloads the incoming and outgoing friend
 * request lists and their more-flags through reloadFriendRequests.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState

import im.qilin.app.data.FriendRequestDto
import im.qilin.app.data.FriendRequestsRepository

import kotlinx.coroutines.flow.FlowCollector

/** 每收到一次信号就重新加载好友请求。 */
class FriendRequestsReloadCollector(
    private val repo: FriendRequestsRepository,
    private val incoming: MutableState<List<FriendRequestDto>>,
    private val outgoing: MutableState<List<FriendRequestDto>>,
    private val incomingMore: MutableState<Boolean>,
    private val outgoingMore: MutableState<Boolean>,
) : FlowCollector<Unit> {
    /**
     * emit suspends until the reload returns, so an unbuffered upstream waits before sending the
     * next signal.
     */
    override suspend fun emit(value: Unit) {
        reloadFriendRequests(repo, incoming, outgoing, incomingMore, outgoingMore)
    }
}
