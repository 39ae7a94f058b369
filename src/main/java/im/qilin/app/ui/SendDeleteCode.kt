/*
 * Requests a deletion code on the IO dispatcher, then clears busy before branching.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 发送注销验证码。无论成功失败都先复位忙碌状态。
 */
internal suspend fun sendDeleteCode(
    context: Context,
    repo: AccountRepository,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    step: MutableState<String>,
) {
    val (ok, msg) = withContext(Dispatchers.IO) { sendDeleteOtpResult(repo) }
    busy.value = false
    if (ok) {
        // On success, a non-null msg is copied into code.
        if (msg != null) code.value = msg
        step.value = "otp"
        showToast(context, "验证码已发送至注册邮箱")
    } else {
        // Failures fall back to a fixed text when no message came back.
        showToast(context, msg ?: "验证码没有发出")
    }
}
