/*
 * Returns whatever repo.blockedPeers() yields, including null, unchanged.
 */
package im.qilin.app.ui

import im.qilin.app.data.AccountRepository

internal suspend fun blacklistReloadBlockedPeers(repo: AccountRepository): List<AccountRepository.BlockedPeer>? {
    return repo.blockedPeers()
}
