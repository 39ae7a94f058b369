/*
 * Binds a repository and one directory hit, so a later suspend call sends the request and returns
 * the repository's result unchanged.
 */
package im.qilin.app.ui

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DirectoryHit
import im.qilin.app.data.FriendAddResult
import kotlinx.coroutines.CoroutineScope

internal class AddFriendSendRequest(
    private val repo: AccountRepository,
    private val hit: DirectoryHit,
) {
    /**
     * Sends the friend request by the hit's email, not its jid.
     */
    suspend operator fun invoke(scope: CoroutineScope): FriendAddResult = repo.requestFriend(hit.email)
}
