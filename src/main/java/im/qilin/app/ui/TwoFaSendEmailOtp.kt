/*
 * Asks the server to email a verification code for the "2fa-disable" purpose to the profile's
 * address, on the IO dispatcher. Busy is cleared afterwards whatever the outcome. On success
 * otpSent becomes true and a toast confirms it. On failure a toast shows the server message or a
 * fallback.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import im.qilin.app.data.AccountProfile
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 关闭两步验证时走邮箱通道：先发一枚邮件验证码出来。
internal suspend fun twoFaSendEmailOtp(
    context: Context,
    repo: AccountRepository,
    profile: State<AccountProfile>,
    busy: MutableState<Boolean>,
    emailCode: MutableState<String>,
    otpSent: MutableState<Boolean>,
) {
    val call = withContext(Dispatchers.IO) {
        repo.sendEmailOtp(profile.readProfile().email, "2fa-disable")
    }
    busy.setBusy(false)
    if (call?.ok == true) {
        // takeIf turns a missing or blank devCode into null, so the code field is only prefilled
        // when the server actually returns one.
        val code = call.json.optString("devCode").takeIf { it.isNotBlank() }
        if (code != null) {
            emailCode.setEmailCode(code)
        }
        otpSent.setOtpSent(true)
        showToast(context, "验证码已发送至邮箱")
    } else {
        showToast(context, call?.message("验证码没有发出") ?: "验证码没有发出")
    }
}
