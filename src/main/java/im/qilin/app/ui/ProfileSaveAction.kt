/*
 * Checks the edit-profile form and passes the trimmed values to finishSave, sending password
 * changes through a VerifyPasswordPrompt first. One coroutine on the given scope reads the form
 * state and stops early with a toast when the email code is missing or the passwords differ.
 * Otherwise it calls finishSave directly, or leaves the call to the prompt's onVerified callback.
 * The saving flag blocks a second run while that coroutine is active and is cleared in finally.
 */
package im.qilin.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import im.qilin.app.data.AccountProfile
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 「保存资料」按钮的动作。 */
internal fun profileEditSave(
            context: Context,
            scope: CoroutineScope,
            saving: MutableState<Boolean>,
            name: MutableState<String>,
            handle: MutableState<String>,
            handleError: MutableState<String>,
            profile: State<AccountProfile>,
            password: MutableState<String>,
            repeatPassword: MutableState<String>,
            onSaved: () -> Unit,
            repo: AccountRepository,
            bio: MutableState<String>,
            birthday: MutableState<String>,
            email: MutableState<String>,
            code: MutableState<String>,
) {
    // Ignores taps while an earlier save coroutine has not yet reached its finally block.
    if (saving.value) return
    fun save() {
        scope.launch {
            saving.value = true
            try {
                // A snapshot taken at click time; both the email comparison and finishSave use it.
                val before = profile.value
                val nextName = name.value.trim()
                // The handle is sent lowercase, so " Alice_1 " becomes "alice_1".
                val nextHandle = handle.value.trim().lowercase()
                val nextEmail = email.value.trim()
                // An empty email field counts as no change, so clearing the field never asks for a
                // code.
                val emailChanged = nextEmail.isNotEmpty() && nextEmail != before.email
                // Only the trimmed length is checked, so " 123456 " passes. The message goes into
                // handleError as well as a toast.
                if (emailChanged && code.value.trim().length != 6) {
                    handleError.value = "请输入邮箱验证码"
                    showToast(context, "请输入邮箱验证码")
                    return@launch
                }
                // Only a non-empty password field counts as a change; a value typed only in
                // repeatPassword is ignored.
                val pwdChanged = password.value.isNotEmpty()
                if (pwdChanged) {
                    val mismatch = password.value != repeatPassword.value
                    // Prompt for current password verification only after password
                    // consistency has been checked.
                    if (mismatch) {
                        Toast.makeText(
                                        context,
                                        "两次输入的密码不一致，请重新确认",
                                        Toast.LENGTH_SHORT,
                                )
                                .show()
                        return@launch
                    }
                    // The prompt is assigned, not awaited. onVerified reads password.value when it
                    // runs, so edits made while the prompt is open are what get saved.
                    verifyPassword =
                            VerifyPasswordPrompt(
                                    onVerified = {
                                        finishSave(
                                                context = context,
                                                scope = scope,
                                                name = nextName,
                                                handle = nextHandle,
                                                before = before,
                                                newPassword = password.value,
                                                saving = saving,
                                                handleError = handleError,
                                                onSaved = onSaved,
                                                bio = bio,
                                                birthday = birthday,
                                                email = nextEmail,
                                                emailCode = code.value,
                                        )
                                    },
                                    repo = repo,
                            )
                    return@launch
                }
                finishSave(
                        context = context,
                        scope = scope,
                        name = nextName,
                        handle = nextHandle,
                        before = before,
                        newPassword = null,
                        saving = saving,
                        handleError = handleError,
                        onSaved = onSaved,
                        bio = bio,
                        birthday = birthday,
                        email = nextEmail,
                        emailCode = code.value,
                )
            } finally {
                // Runs after every path, including the one that only opens the prompt, so saving
                // is false again while that prompt is still shown.
                saving.value = false
            }
        }
    }
    // The local save() only launches the coroutine, so this call returns before any checks have
    // run.
    save()
}
