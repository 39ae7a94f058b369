/*
 * Receiver-style twins of the 2FA state accessors, plus one routine that resets the whole flow.
 * Each reader returns value and each setter assigns it, so readEmailCode(state) and
 * state.readEmailCode() have the same effect. twoFaScreenGoHome writes ten holders in turn. Any
 * screen reading them then recomposes with blank codes, no secret or backup codes, and the home
 * view.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import im.qilin.app.data.AccountProfile

// The same 2FA page state read and written in receiver form, as the disable/rebind/e-mail helpers
// call it.

internal fun MutableState<String>.readDisableVia(): String = value

internal fun MutableState<String>.readBackupCode(): String = value

/**
 * Gives this extension a JVM name apart from the readEmailCode(state) helper, whose compiled form
 * has the same single MutableState parameter.
 */
@JvmName("readEmailCodeOf")
internal fun MutableState<String>.readEmailCode(): String = value

@JvmName("readTotpCodeOf")
internal fun MutableState<String>.readTotpCode(): String = value

internal fun State<AccountProfile>.readProfile(): AccountProfile = value

internal fun MutableState<Boolean>.setBusy(busy: Boolean) {
    value = busy
}

internal fun MutableState<Boolean>.setEnabled(enabled: Boolean) {
    value = enabled
}

internal fun MutableState<Boolean>.setOtpSent(sent: Boolean) {
    value = sent
}

internal fun MutableState<Boolean>.setRebind(rebind: Boolean) {
    value = rebind
}

internal fun MutableIntState.setBackupRemaining(remaining: Int) {
    intValue = remaining
}

internal fun MutableState<String>.setEmailCode(code: String) {
    value = code
}

internal fun MutableState<String>.setSecret(secret: String) {
    value = secret
}

internal fun MutableState<String>.setOtpauth(url: String) {
    value = url
}

internal fun MutableState<String>.setView(view: String) {
    value = view
}

@JvmName("writeTotpCodeOf")
internal fun MutableState<String>.writeTotpCode(code: String) {
    value = code
}

/**
 * Leaves the 2FA flow: clears every code, the secret/QR and the shown backup codes, and returns
 * to the 2FA home view.
 */
internal fun twoFaScreenGoHome(
    emailCode: MutableState<String>,
    totpCode: MutableState<String>,
    backupCode: MutableState<String>,
    otpSent: MutableState<Boolean>,
    secret: MutableState<String>,
    otpauth: MutableState<String>,
    backupCodes: MutableState<List<String>>,
    backupAck: MutableState<Boolean>,
    rebind: MutableState<Boolean>,
    view: MutableState<String>,
) {
    emailCode.value = ""
    totpCode.value = ""
    backupCode.value = ""
    // otpSent is reset too, so the next pass through the flow starts before any code has been
    // sent.
    otpSent.value = false
    secret.value = ""
    otpauth.value = ""
    backupCodes.value = emptyList()
    backupAck.value = false
    rebind.value = false
    view.value = "home"
}
