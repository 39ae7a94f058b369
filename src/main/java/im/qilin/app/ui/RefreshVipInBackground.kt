package im.qilin.app.ui

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.VipMe

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Refreshes the VIP state off the main thread.
internal suspend fun refreshVipInBackground(account: AccountRepository): VipMe? = withContext(Dispatchers.IO) {
    // A null result is returned as is, with no fallback to an earlier state.
    account.refreshVip()
}
