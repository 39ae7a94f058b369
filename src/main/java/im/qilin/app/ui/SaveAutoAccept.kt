package im.qilin.app.ui

import im.qilin.app.data.AccountRepository

/** Saves the auto-accept flag and returns the account prefs. */
suspend fun saveAutoAccept(repo: AccountRepository, next: Boolean): AccountRepository.Prefs? =
    repo.savePrefs(next)
