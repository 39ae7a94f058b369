/*
 * Renders an account-edit form inside a Column and runs its save. Every field value lives in a
 * MutableState owned by the caller, so this function only reads and writes those holders. For
 * profiles still marked incomplete, it also shows password, repeat-password and verification-code
 * fields, plus a send-code button with a 60-second countdown. Saving first validates locally and
 * writes any problem into handleError. It then calls the repository on the IO dispatcher and
 * either calls onSaved or shows the returned failure message.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.AccountProfile
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.CreateResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.SaveForm(
    profile: AccountProfile,
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    repeatPassword: MutableState<String>,
    code: MutableState<String>,
    sending: MutableState<Boolean>,
    cooldown: MutableState<Int>,
    handle: MutableState<String>,
    handleError: MutableState<String>,
    bio: MutableState<String>,
    saving: MutableState<Boolean>,
    scope: CoroutineScope,
    repo: AccountRepository,
    onSaved: () -> Unit,
    context: Context,
    birthday: MutableState<String>
) {
    // take(64) silently truncates longer input, pasted text included.
    LinedField(label = "显示名", value = name.value,
        onValueChange = { name.value = it.take(64) })
    Spacer(Modifier.height(22.dp))
    // Once the profile is complete, the stored profile.email is shown read-only instead of the
    // editable email state.
    LinedField(label = "注册邮箱", value = if (profile.profileIncomplete) email.value else profile.email,
        onValueChange = { email.value = it }, enabled = profile.profileIncomplete)
    Spacer(Modifier.height(22.dp))
    // The account id is display-only, so its change handler does nothing.
    LinedField(label = "麒麟号", value = profile.id, onValueChange = {}, enabled = false)
    Spacer(Modifier.height(22.dp))
    if (profile.profileIncomplete) {
        LinedField(label = "密码", value = password.value,
            onValueChange = { password.value = it }, visualTransformation = PasswordVisualTransformation())
        Spacer(Modifier.height(22.dp))
        LinedField(label = "重复密码", value = repeatPassword.value,
            onValueChange = { repeatPassword.value = it }, visualTransformation = PasswordVisualTransformation())
        Spacer(Modifier.height(22.dp))
        // A pasted code longer than six characters is cut to its first six.
        LinedField(label = "验证码", value = code.value,
            onValueChange = { code.value = it.take(6) })
        // sending is set before the coroutine starts, so the button disables on this same click
        // and a quick second tap cannot send twice.
        TextButton(onClick = {
            sending.value = true
            scope.launch {
                // The code binds the email to this account ("bind-email" one-time code).
                val sent = withContext(Dispatchers.IO) { repo.sendEmailOtp(email.value.trim(), "bind-email") }
                // A null result or ok other than true counts as a failure: no countdown runs and
                // the button becomes usable again at once.
                if (sent?.ok == true) {
                    // Count down before another code can be requested.
                    cooldown.value = 60
                    // With 60 as the start value, the label shows 60s and drops by one about each
                    // second; at 0 the loop ends.
                    while (cooldown.value > 0) {
                        delay(1000)
                        cooldown.value -= 1
                    }
                }
                // Reached after either the countdown or a failed send, so the button re-enables
                // only if email is still non-blank.
                sending.value = false
            }
        }, enabled = !sending.value && cooldown.value == 0 && email.value.isNotBlank()) {
            Text(if (cooldown.value > 0) "${cooldown.value}s" else "发送验证码")
        }
        Spacer(Modifier.height(22.dp))
    }
    // Any edit clears the previous error, so a stale message disappears as soon as the user
    // retypes.
    LinedField(label = "自定义 ID", value = handle.value,
        onValueChange = { handleError.value = ""; handle.value = it }, placeholder = "字母、数字、. _ -")
    if (handleError.value.isNotBlank()) {
        Text(
            text = handleError.value, color = WebColors.danger, fontSize = 13.sp,
            lineHeight = 18.sp, modifier = Modifier.padding(top = 6.dp)
        )
    }
    Spacer(Modifier.height(22.dp))
    LinedField(
        label = "个人简介", value = bio.value, onValueChange = { bio.value = it.take(70) },
        placeholder = "介绍一下自己", singleLine = false, minLines = 3
    )
    Spacer(Modifier.height(32.dp))
    OutlinePill(
        text = "保存", color = WebColors.green, enabled = name.value.isNotBlank(),
        loading = saving.value, loadingText = "保存中…",
        onClick = {
            val trimmedHandle = handle.value.trim()
            handleError.value = when {
                // The when branches are checked in order, so a password mismatch is reported
                // before any handle problem.
                profile.profileIncomplete && password.value != repeatPassword.value -> "两次输入的密码不一致。"
                // The + needs at least one character, so a blank handle fails; "a.b_c-1" passes
                // and "a b" fails.
                Regex("""^[A-Za-z0-9_.-]+$""").matches(trimmedHandle) -> ""
                else -> "自定义 ID 只能使用字母、数字、点、下划线和连字符。"
            }
            if (handleError.value.isNotBlank()) return@OutlinePill
            scope.launch {
                saving.value = true
                // One save completes an incomplete registration (email, password and code are sent
                // only then) and updates the profile; the handle is sent lowercased.
                val updated = withContext(Dispatchers.IO) {
                    // The handle is trimmed and lowercased, so " Alice.X " is sent as "alice.x".
                    repo.saveProfile(
                        name.value.trim(), handle.value.trim().lowercase(), bio.value.trim(), birthday.value,
                        email.value.trim(), password.value, code.value.trim(),
                    )
                }
                // Cleared before the result is inspected, so the pill leaves its loading state on
                // both outcomes.
                saving.value = false
                // Any result that is neither Ok nor Failure leaves the form as it is.
                if (updated is CreateResult.Ok) onSaved()
                // The repository's message is shown in the handle error slot.
                if (updated is CreateResult.Failure) handleError.value = updated.message
            }
        }
    )
}
