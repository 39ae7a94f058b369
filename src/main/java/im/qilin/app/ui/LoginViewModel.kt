/*
 * Drives a sign-in screen with three tabs (0 login, 1 register, 2 reset) by keeping every field
 * and all feedback in one immutable LoginUiState, published through a read-only StateFlow. The
 * setters copy that state. sendOtp and submit first validate on the calling thread, then launch a
 * coroutine that calls AuthRepository on the IO dispatcher and folds the outcome back into the
 * state. A login answered with NeedTotp moves to a second step, where submit sends either a
 * six-digit code or a backup code. OtpCooldown limits how often codes can be requested, and a
 * ticker job copies its remaining seconds into the state until they reach zero.
 */
package im.qilin.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import im.qilin.app.data.AuthOutcome
import im.qilin.app.data.AuthRepository
import im.qilin.app.data.OtpCooldown
import im.qilin.app.data.OtpOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LoginViewModel(
    private val auth: AuthRepository,
    private val cooldown: OtpCooldown,
) : ViewModel() {
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()
    /**
     * Holds the one running countdown job. It is cancelled before a new ticker starts, on every
     * tab change, and after a successful register or reset.
     */
    private var tickJob: Job? = null

    fun setTab(tab: Int) {
        // Clearing the cooldown lets the new tab request a code right away. Email, password and
        // code survive the switch, but the TOTP step and all feedback are reset.
        cooldown.clear(); tickJob?.cancel()
        _state.update { s -> s.copy(tab = tab, totpStep = false, useBackup = false, totp = "", backupCode = "", passwordVisible = false, repeatVisible = false, remainingSec = 0, message = null, missing = emptyList(), devCode = null, hasError = false) }
    }
    /**
     * Force skips the cooldown check and the purpose is pinned to "reset". sendOtp still validates
     * the email and returns if the screen is busy.
     */
    fun startReset() { val e = _state.value.email; setTab(2); if (e.isNotBlank()) sendOtp(purposeOverride = "reset", force = true) }

    fun setEmail(v: String) = _state.update { it.copy(email = v) }
    fun setDisplayName(v: String) = _state.update { it.copy(displayName = v) }
    fun setPassword(v: String) = _state.update { it.copy(password = v) }
    fun setRepeatPassword(v: String) = _state.update { it.copy(repeatPassword = v) }
    fun setCode(v: String) = _state.update { it.copy(code = v) }
    /**
     * Keeps digits only, capped at six, so "12 34-567" becomes "123456".
     */
    fun setTotp(v: String) = _state.update { it.copy(totp = v.filter(Char::isDigit).take(6)).clearFeedback() }
    /**
     * Uppercases and keeps letters, digits and hyphens, capped at nine, so "ab12-cd34x" becomes
     * "AB12-CD34".
     */
    fun setBackupCode(v: String) = _state.update { it.copy(backupCode = v.uppercase().filter { ch -> ch.isLetterOrDigit() || ch == '-' }.take(9)).clearFeedback() }
    fun toggleBackup() = _state.update { it.copy(useBackup = !it.useBackup).clearFeedback() }
    fun exitTotp() = _state.update { it.copy(totpStep = false, useBackup = false, totp = "", backupCode = "").clearFeedback() }
    fun setTrustDevice(v: Boolean) = _state.update { it.copy(trustDevice = v) }
    fun togglePasswordVisible() = _state.update { it.copy(passwordVisible = !it.passwordVisible) }
    fun toggleRepeatVisible() = _state.update { it.copy(repeatVisible = !it.repeatVisible) }

    private fun LoginUiState.clearFeedback(): LoginUiState = copy(message = null, missing = emptyList(), devCode = null, hasError = false)
    /**
     * For a weak password the message keeps its {list} placeholder and the missing items travel
     * separately in missing.
     */
    private fun applyIssue(issue: AuthValidators.Issue) {
        when (issue) {
            is AuthValidators.Issue.Key -> _state.update { it.copy(message = issue.key, missing = emptyList(), devCode = null, hasError = true) }
            is AuthValidators.Issue.WeakPassword -> _state.update { it.copy(message = "密码不符合要求，还缺：{list}", missing = issue.missing, devCode = null, hasError = true) }
        }
    }

    fun sendOtp(purposeOverride: String? = null, force: Boolean = false) {
        val s = _state.value
        // Blocks a second request while a submit or an OTP send is still running.
        if (s.busy || s.otpBusy) return
        if (!force && !cooldown.canSend()) return
        AuthValidators.emailProblem(s.email)?.let { applyIssue(it); return }
        viewModelScope.launch {
            _state.update { it.copy(otpBusy = true).clearFeedback() }
            // The purpose is taken from the snapshot s, so a tab change during the call does not
            // alter it.
            val purpose = purposeOverride ?: when (s.tab) { 1 -> "register"; 2 -> "reset"; else -> "login" }
            when (val out = withContext(Dispatchers.IO) { auth.sendOtp(s.email, purpose) }) {
                is OtpOutcome.Sent -> {
                    // The cooldown starts only after a successful send, so a failed send never
                    // locks the button.
                    cooldown.start()
                    // Reading remainingSec right after start() shows the full countdown at once,
                    // without waiting a tick. The devCode variant keeps a {code} placeholder.
                    _state.update { cur -> cur.copy(otpBusy = false, remainingSec = cooldown.remainingSec(), message = if (out.devCode.isNullOrBlank()) "验证码已发送至您的邮箱，10分钟内有效" else "验证码已发送至您的邮箱，10分钟内有效（开发码 {code}）", missing = emptyList(), devCode = out.devCode, hasError = false) }
                    startTicker()
                }
                is OtpOutcome.Failure -> _state.update { it.copy(otpBusy = false, message = out.message, missing = emptyList(), devCode = null, hasError = true) }
            }
        }
    }

    fun submit() {
        val s = _state.value
        if (s.busy || s.otpBusy) return
        if (s.totpStep) {
            val err = when {
                s.useBackup && s.backupCode.isBlank() -> "请填写备份码"
                // The setter caps input at six digits, so this only rejects codes that are too
                // short.
                !s.useBackup && s.totp.length != 6 -> "请填写 6 位动态验证码"
                else -> null
            }
            if (err != null) { _state.update { it.copy(message = err, missing = emptyList(), devCode = null, hasError = true) }; return }
            viewModelScope.launch {
                _state.update { it.copy(busy = true).clearFeedback() }
                // The login code is empty at this step. Only one of totp and backupCode is
                // non-empty, depending on useBackup.
                val out = withContext(Dispatchers.IO) { auth.login(s.email, s.password, "", s.trustDevice, totp = if (s.useBackup) "" else s.totp, backupCode = if (s.useBackup) s.backupCode else "") }
                applyLogin(out, keepTotpStep = true)
            }
            return
        }
        AuthValidators.submitProblem(s.tab, s.email, s.password, s.repeatPassword, s.code)?.let { applyIssue(it); return }
        viewModelScope.launch {
            _state.update { it.copy(busy = true).clearFeedback() }
            val out = withContext(Dispatchers.IO) {
                // Register and reset return RegisterOk or ResetOk. Plain login may return
                // NeedTotp.
                when (s.tab) {
                    1 -> auth.register(s.email, s.password, s.code, s.displayName)
                    2 -> auth.resetPassword(s.email, s.password, s.code)
                    else -> auth.login(s.email, s.password, s.code, s.trustDevice)
                }
            }
            applyLogin(out, keepTotpStep = false)
        }
    }

    /**
     * keepTotpStep forces totpStep to true on failure, so a wrong second-factor code leaves the
     * user on that step. Otherwise the current flag is kept.
     */
    private fun applyLogin(out: AuthOutcome, keepTotpStep: Boolean) {
        when (out) {
            is AuthOutcome.Success -> _state.update { it.clearFeedback().copy(busy = false, totpStep = false, completed = true) }
            is AuthOutcome.NeedTotp -> _state.update { it.copy(busy = false, totpStep = true, useBackup = false, totp = "", backupCode = "", message = "请输入身份验证器中的动态码", missing = emptyList(), devCode = null, hasError = false) }
            is AuthOutcome.RegisterOk -> { cooldown.clear(); tickJob?.cancel(); _state.update { it.copy(busy = false, remainingSec = 0, tab = 0, repeatPassword = "", code = "", totpStep = false, passwordVisible = false, repeatVisible = false, message = "注册成功。请再获取一次登录验证码。", missing = emptyList(), devCode = null, hasError = false) } }
            is AuthOutcome.ResetOk -> { cooldown.clear(); tickJob?.cancel(); _state.update { it.copy(busy = false, remainingSec = 0, tab = 0, code = "", totpStep = false, passwordVisible = false, message = "密码已重设。请获取登录验证码后再登录。", missing = emptyList(), devCode = null, hasError = false) } }
            is AuthOutcome.Failure -> _state.update { it.copy(busy = false, totpStep = if (keepTotpStep) true else it.totpStep, message = out.message, missing = emptyList(), devCode = null, hasError = true) }
        }
    }

    private fun startTicker() {
        tickJob?.cancel()
        // The job polls once a second and stops after writing a value of zero or less. If it is
        // cancelled, delay throws, so the final zero write is skipped and whoever cancelled resets
        // remainingSec.
        tickJob = viewModelScope.launch { while (isActive) { delay(1000); val r = cooldown.remainingSec(); _state.update { it.copy(remainingSec = r) }; if (r <= 0) break } ; _state.update { it.copy(remainingSec = 0) } }
    }

    /**
     * Every ViewModel it creates gets a fresh OtpCooldown of cooldownSec. The cast ignores
     * modelClass.
     */
    class Factory(private val auth: AuthRepository, private val cooldownSec: Int) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = LoginViewModel(auth, OtpCooldown(cooldownSec)) as T
    }
}
