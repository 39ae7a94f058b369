/*
 * Submits the trimmed deletion code on the IO dispatcher, then toasts success and awaits
 * onDeleted, or toasts the returned error.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 注销确认：提交验证码，成功后提示并回调，失败时提示错误信息。
internal suspend fun confirmDeleteAccount(
    context: Context,
    repo: AccountRepository,
    onDeleted: suspend () -> Unit,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val err = withContext(Dispatchers.IO) { deleteAccountError(repo, code) }
    // Cleared before branching, so the screen leaves its busy state on success and failure alike.
    busy.value = false
    if (err == null) {
        showToast(context, "帐号已注销")
        onDeleted()
    } else {
        showToast(context, err)
    }
}
