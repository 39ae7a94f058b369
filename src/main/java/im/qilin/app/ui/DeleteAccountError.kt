package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository

// 当前账号注销动作：删除自己账号。
// 返回空表示成功，其它字符串为错误提示（用于界面展示）。
internal suspend fun deleteAccountError(repo: AccountRepository, code: MutableState<String>): String? =
    repo.deleteAccount(code.value.trim())
