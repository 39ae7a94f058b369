/*
 * Submits the authenticator code to confirm either first-time two-step setup or a rebind, then
 * updates the caller's Compose state from the reply. The network call runs on the IO dispatcher,
 * and busy is cleared whatever the outcome.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun confirmTwoFa(
  context: Context,
  rebind: MutableState<Boolean>,
  repo: AccountRepository,
  totpCode: MutableState<String>,
  busy: MutableState<Boolean>,
  backupCodes: MutableState<List<String>>,
  backupRemaining: MutableIntState,
  enabled: MutableState<Boolean>,
  backupAck: MutableState<Boolean>,
  view: MutableState<String>,
) {
  // The rebind flag chooses the endpoint here and is read again on success to pick the follow-up
  // view and message.
  val isRebind = readRebind(rebind)
  val path = if (isRebind) "/v1/auth/2fa/rebind/confirm" else "/v1/auth/2fa/confirm"
  val call =
    withContext(Dispatchers.IO) {
      repo.twoFaCall(path, JSONObject().put("code", readTotpCode(totpCode)))
    }
  writeBusy(busy, false)
  if (call?.ok == true) {
    writeBackupCodes(backupCodes, call.json.optJSONArray("backupCodes").toStrings())
    // The count is derived from the list just stored, so three returned codes give 3.
    writeBackupRemaining(backupRemaining, readBackupCodes(backupCodes).size)
    writeEnabled(enabled, true)
    writeBackupAck(backupAck, false)
    writeView(view, if (readRebind(rebind)) "rebind-backup" else "setup-backup")
    showToast(context, if (readRebind(rebind)) "验证器已更换" else "两步验证已开启")
  } else {
    // When call is null, the generic retry message is shown.
    showToast(context, call?.message("动态验证码不正确") ?: "确认失败，请稍后重试")
  }
}
