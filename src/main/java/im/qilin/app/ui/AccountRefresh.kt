/*
 * Suspends while the repository refreshes the me data and then the VIP status, strictly in that
 * order.
 */
package im.qilin.app.ui

import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.CoroutineScope

/** 刷新 me + VIP 状态。 */
private suspend fun refreshAccount(scope: CoroutineScope, repo: AccountRepository) {
    repo.refreshMe()
    repo.refreshVip()
}
