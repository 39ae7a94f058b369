/*
 * Starts two-step setup by sending the emailed code on the IO dispatcher, then clears busy. On
 * success it stores the returned secret and otpauth URL and moves to the QR view; on failure it
 * shows a toast.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun startTwoFaSetup(
  context: Context,
  repo: AccountRepository,
  emailCode: MutableState<String>,
  busy: MutableState<Boolean>,
  secret: MutableState<String>,
  otpauth: MutableState<String>,
  totpCode: MutableState<String>,
  view: MutableState<String>,
) {
  val call =
    withContext(Dispatchers.IO) {
      repo.twoFaCall(
        "/v1/auth/2fa/setup",
        JSONObject().put("code", readEmailCode(emailCode)).put("purpose", "2fa-setup"),
      )
    }
  writeBusy(busy, false)
  if (call?.ok == true) {
    writeSecret(secret, call.json.optString("secret"))
    writeOtpauth(otpauth, call.json.optString("otpauthUrl"))
    // Emptied so the following confirm step starts without an earlier code.
    writeTotpCode(totpCode, "")
    writeView(view, "setup-qr")
  } else {
    showToast(context, call?.message("无法开始绑定") ?: "无法连接服务器，请稍后重试")
  }
}
