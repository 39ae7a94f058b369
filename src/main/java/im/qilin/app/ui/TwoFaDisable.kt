/*
 * Turns off two-step verification on the server, proving identity in one of three ways. On the
 * "totp" path a non-blank backup code is sent in place of the authenticator code; any other
 * disableVia sends the email code. The call runs on the IO dispatcher. Only an ok reply clears
 * enabled, sets the backup count to zero and resets the screen through twoFaScreenGoHome. A failed
 * or null reply leaves all of these untouched and shows a toast.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// /v1/auth/2fa/disable：用邮箱码、验证器码或备用码确认关闭，成功后才真正清掉 enabled。
internal suspend fun twoFaDisable(
    context: Context,
    disableVia: MutableState<String>,
    backupCode: MutableState<String>,
    totpCode: MutableState<String>,
    emailCode: MutableState<String>,
    repo: AccountRepository,
    busy: MutableState<Boolean>,
    enabled: MutableState<Boolean>,
    backupRemaining: MutableIntState,
    otpSent: MutableState<Boolean>,
    secret: MutableState<String>,
    otpauth: MutableState<String>,
    backupCodes: MutableState<List<String>>,
    backupAck: MutableState<Boolean>,
    rebind: MutableState<Boolean>,
    view: MutableState<String>,
) {
    val body =
        if (disableVia.readDisableVia() == "totp") {
            // The backup code is checked first, so if both fields are filled only backupCode goes
            // into the body.
            if (backupCode.readBackupCode().isNotBlank()) {
                JSONObject().put("backupCode", backupCode.readBackupCode().trim())
            } else {
                JSONObject().put("totp", totpCode.readTotpCode().trim())
            }
        } else {
            JSONObject().put("emailCode", emailCode.readEmailCode().trim())
        }
    val call = withContext(Dispatchers.IO) {
        repo.twoFaCall("/v1/auth/2fa/disable", body)
    }
    // Busy drops to false before the result is checked, so success, failure and a null call all
    // clear it.
    busy.setBusy(false)
    // A null call is treated the same as a failed one.
    if (call?.ok == true) {
        enabled.setEnabled(false)
        backupRemaining.setBackupRemaining(0)
        twoFaScreenGoHome(
            emailCode, totpCode, backupCode, otpSent,
            secret, otpauth, backupCodes, backupAck, rebind, view,
        )
        showToast(context, "两步验证已关闭")
    } else {
        showToast(context, call?.message("没有关闭两步验证") ?: "没有关闭两步验证")
    }
}
