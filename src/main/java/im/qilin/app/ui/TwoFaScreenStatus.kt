package im.qilin.app.ui

import im.qilin.app.data.AccountRepository

/** 两步验证 · 拉取当前状态。 */
internal suspend fun TwoFaScreenStatus(repo: AccountRepository) = repo.twoFaStatus()
