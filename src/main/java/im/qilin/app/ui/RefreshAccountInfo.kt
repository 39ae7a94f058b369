/*
 * Awaits refreshMe, refreshVip and refreshStorage one after another, in that fixed order.
 */
package im.qilin.app.ui

import im.qilin.app.data.AccountRepository

internal suspend fun refreshAccountInfo(repo: AccountRepository) {
    repo.refreshMe()
    repo.refreshVip()
    repo.refreshStorage()
}
