package im.qilin.app.ui

import im.qilin.app.data.AccountRepository

/** 提交一条反馈，返回错误信息。 */
private suspend fun submitFeedback(
    repo: AccountRepository,
    text: String,
): String? = repo.feedback(text)
