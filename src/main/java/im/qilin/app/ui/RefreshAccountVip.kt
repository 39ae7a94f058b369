/*
 * Delegates the VIP refresh to the given account repository.
 */
package im.qilin.app.ui

import im.qilin.app.data.AccountRepository

/** 刷新 VIP 状态。 */
private suspend fun refreshAccountVip(account: AccountRepository) {
    account.refreshVip()
}
