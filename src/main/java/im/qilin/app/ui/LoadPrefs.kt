package im.qilin.app.ui

import im.qilin.app.data.AccountRepository

/** Reads this account's saved preferences. */
suspend fun loadPrefs(repo: AccountRepository): AccountRepository.Prefs? = repo.prefs()
