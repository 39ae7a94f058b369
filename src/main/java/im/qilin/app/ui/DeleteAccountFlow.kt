/*
 * Drives a two-step dialog from three remembered states: the step, the typed code and a busy flag.
 * The step picks both the body text and which confirm button appears. Either confirm button sets
 * busy and then launches a helper in the composition's coroutine scope. The helper receives the
 * state holders themselves rather than their current values. The busy flag locks dismissal, the
 * cancel button, the input field and the confirm button while the helper runs.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.launch

/**
 * Account deletion: step "intro" explains and sends an e-mail code to the registered address,
 * step "otp" takes the code and deletes the account; onDeleted (the log-out) runs after success.
 */
@Composable
fun DeleteAccountFlow(
    repo: AccountRepository,
    onDismiss: () -> Unit,
    onDeleted: suspend () -> Unit,
) {
    // Captured here because the launched helpers run outside composition, where LocalContext
    // cannot be read.
    val context = LocalContext.current
    // This scope is cancelled when the dialog leaves composition, which also cancels a helper
    // still running.
    val scope = rememberCoroutineScope()
    // Any value other than "otp" shows the intro text and the send button.
    val step = remember { mutableStateOf("intro") }
    // Input is stored exactly as typed. The Number keyboard type only chooses which keyboard is
    // shown.
    val code = remember { mutableStateOf("") }
    // While true, back and outside taps are ignored and every control is disabled.
    val busy = remember { mutableStateOf(false) }
    // Outside taps and back are ignored while a request is running.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text("注销帐号") },
        text = {
            Column {
                Text(
                    if (step.value == "otp") "请输入发送到注册邮箱的验证码。注销后帐号无法恢复。"
                    else "注销后，帐号资料与会话将被清除且无法恢复。我们会向注册邮箱发送一枚验证码以确认是你本人操作。",
                    color = WebColors.ink,
                    fontSize = 14.sp,
                )
                // The input field exists only in the code step, so the intro step has nothing to
                // type into.
                if (step.value == "otp") {
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = it },
                        label = { Text("验证码") },
                        singleLine = true,
                        enabled = !busy.value,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
            }
        },
        confirmButton = {
            if (step.value == "otp") {
                // busy is set before launching, so the button is disabled on the next frame even
                // if the coroutine has not started yet. The button stays disabled while the code
                // is blank, for example when only spaces have been typed.
                TextButton(
                    onClick = {
                        busy.value = true
                        scope.launch { confirmDeleteAccount(context, repo, onDeleted, code, busy) }
                    },
                    enabled = !busy.value && code.value.isNotBlank(),
                ) { Text(if (busy.value) "注销中…" else "确认注销", color = WebColors.danger) }
            } else {
                // Same pattern for the intro step, except that the code does not gate the button.
                TextButton(
                    onClick = {
                        busy.value = true
                        scope.launch { sendDeleteCode(context, repo, busy, code, step) }
                    },
                    enabled = !busy.value,
                ) { Text(if (busy.value) "发送中…" else "发送验证码") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value) { Text("取消") }
        },
    )
}
