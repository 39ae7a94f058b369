/*
 * Suspends until the repository's refreshVip call finishes, returning nothing.
 */
package im.qilin.app.ui

import im.qilin.app.data.AccountRepository

/** 刷新VIP。 */
suspend fun refreshVipOnLaunch(repo: AccountRepository) {
    repo.refreshVip()
}
