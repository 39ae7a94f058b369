/*
 * Asks the repository, on the IO dispatcher, to send a bind-email code to the trimmed address. On
 * success it sets cooldown to 120 and shows a toast; otherwise it shows the server message.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 绑定邮箱 - 发送验证码。 */
internal suspend fun sendBindEmailOtp(
            context: Context,
            repo: AccountRepository,
            email: MutableState<String>,
            cooldown: MutableState<Int>,
            sending: MutableState<Boolean>,
) {
    try {
        val resp =
                withContext(Dispatchers.IO) {
                    repo.sendEmailOtp(email.value.trim(), "bind-email")
                }
        if (resp?.ok == true) {
            cooldown.value = 120
            showToast(context, "验证码已发送")
        } else {
            // A null response or a blank message falls back to the fixed text.
            showToast(context, resp?.json?.optString("message")?.takeIf { it.isNotBlank() } ?: "验证码没有发出")
        }
    } finally {
        sending.value = false
    }
}
