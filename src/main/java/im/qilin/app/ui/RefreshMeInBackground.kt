package im.qilin.app.ui

import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Refreshes the current account on the IO dispatcher. */
internal suspend fun refreshMeInBackground(account: AccountRepository): Unit =
    withContext(Dispatchers.IO) { account.refreshMe() }
