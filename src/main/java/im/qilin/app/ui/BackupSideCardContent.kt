/*
 * Renders a backup-code card with three parts: the count of backup codes left, a six-digit
 * dynamic-code field and a button that regenerates the codes. The caller owns all the state,
 * passed in as holders, and this class both reads and writes it. A button click runs the
 * repository call on the given scope, off the main thread, and writes the result back into those
 * holders. On success it stores the new codes, clears the acknowledgement flag and switches the
 * view to "backup-show".
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BackupSideCardContent(
    private val scope: CoroutineScope,
    private val repo: AccountRepository,
    private val context: Context,
    private val backupRemaining: MutableIntState,
    private val totpCode: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val backupCodes: MutableState<List<String>>,
    private val backupAck: MutableState<Boolean>,
    private val view: MutableState<String>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a Column's
     * content.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(
            "当前剩余可用备份码 ${backupRemaining.intValue} 个。",
            color = WebColors.hint,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )

        Spacer(Modifier.height(12.dp))

        // Input is reduced to digits and cut to six characters, so "12a3456789" becomes "123456".
        // The button then only has to check the length.
        LinedField(
            label = "动态验证码",
            value = totpCode.value,
            onValueChange = { input -> totpCode.value = input.filter { it.isDigit() }.take(6) },
            placeholder = "6 位数字",
            keyboardType = KeyboardType.Number,
            enabled = !busy.value,
        )

        Spacer(Modifier.height(16.dp))

        OutlinePill(
            text = "重新生成",
            color = WebColors.green,
            onClick = {
                if (busy.value || totpCode.value.length != 6) return@OutlinePill
                busy.value = true
                scope.launch {
                    // Reads the current code inside the IO block when the call starts.
                    val res = withContext(Dispatchers.IO) {
                        repo.twoFaCall("/v1/auth/2fa/backup/regenerate", JSONObject().put("totp", totpCode.value))
                    }
                    // Cleared before checking the result, so both success and failure re-enable
                    // the field and button.
                    busy.value = false
                    if (res?.ok == true) {
                        backupCodes.value = res.json.optJSONArray("backupCodes").toStrings()
                        // The remaining count is taken from the size of the returned list, not
                        // fetched again.
                        backupRemaining.intValue = backupCodes.value.size
                        // Cleared so that the newly shown codes start out unacknowledged.
                        backupAck.value = false
                        view.value = "backup-show"
                        context.showToast("备份码已重新生成")
                    } else {
                        context.showToast(res?.message("重新生成失败") ?: "重新生成失败")
                    }
                }
            },
            enabled = !busy.value && totpCode.value.length == 6,
            loading = busy.value,
            loadingText = "生成中…",
        )
    }
}
