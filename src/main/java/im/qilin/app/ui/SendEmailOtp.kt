/*
 * Asks the repository to email a one-time code with purpose "2fa-setup" and records the outcome in
 * the caller's state. It only ever sets busy to false, so the caller sets it to true before
 * calling.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import im.qilin.app.data.AccountProfile
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendEmailOtp(
    context: Context,
    repo: AccountRepository,
    profile: State<AccountProfile>,
    busy: MutableState<Boolean>,
    emailCode: MutableState<String>,
    otpSent: MutableState<Boolean>,
) {
    // Runs on the IO dispatcher, using the email from the profile as it is at call time.
    val res = withContext(Dispatchers.IO) { repo.sendEmailOtp(profile.value.email, "2fa-setup") }
    busy.value = false
    if (res?.ok == true) {
        // A blank or absent devCode leaves the field as it was, and a present one pre-fills it.
        val devCode = res.json.optString("devCode").takeIf { it.isNotBlank() }
        if (devCode != null) emailCode.value = devCode
        otpSent.value = true
        context.showToast("验证码已发送至邮箱")
    } else {
        context.showToast(res?.message("验证码没有发出") ?: "验证码没有发出")
    }
}
