package im.qilin.app.ui

import im.qilin.app.data.AccountRepository

/** 拉第一页会话 + 偏好。 */
internal fun loadSessionsAndPrefs(repo: AccountRepository): Pair<AccountRepository.SessionPage?, AccountRepository.Prefs?> =
    repo.sessions(limit = 30) to repo.prefs()
