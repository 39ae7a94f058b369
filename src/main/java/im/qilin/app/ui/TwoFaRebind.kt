/*
 * Sends the current authenticator code, untrimmed, to start a rebind on the IO dispatcher, then
 * clears busy. On an ok reply it stores the new secret and otpauth URL, empties the code field and
 * switches the view to "rebind-qr" so the new key can be shown.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 点"换验证器"：拿旧验证码换一个带二维码的新密钥。
internal suspend fun twoFaRebind(
    context: Context,
    repo: AccountRepository,
    totpCode: MutableState<String>,
    busy: MutableState<Boolean>,
    rebind: MutableState<Boolean>,
    secret: MutableState<String>,
    otpauth: MutableState<String>,
    view: MutableState<String>,
) {
    val call = withContext(Dispatchers.IO) {
        repo.twoFaCall("/v1/auth/2fa/rebind", JSONObject().put("totp", totpCode.readTotpCode()))
    }
    busy.setBusy(false)
    if (call?.ok == true) {
        rebind.setRebind(true)
        // optString returns an empty string when the key is absent, so a missing field leaves the
        // state empty rather than null.
        secret.setSecret(call.json.optString("secret"))
        otpauth.setOtpauth(call.json.optString("otpauthUrl"))
        totpCode.writeTotpCode("")
        view.setView("rebind-qr")
    } else {
        showToast(context, call?.message("验证失败") ?: "无法更换验证器")
    }
}
