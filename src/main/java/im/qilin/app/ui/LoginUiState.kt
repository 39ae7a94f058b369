/*
 * Immutable state for a login screen with sign-in, registration and password-reset tabs plus a
 * second-factor step, with derived properties for whether the button is enabled and what it says.
 */
package im.qilin.app.ui

/**
 * 登录页 UI 状态。
 *
 * `tab`：
 *   0 = 登录，1 = 注册，2 = 重置密码
 */
data class LoginUiState(
    val tab: Int = 0,
    val email: String = "",
    val displayName: String = "",
    val password: String = "",
    val repeatPassword: String = "",
    val code: String = "",
    val trustDevice: Boolean = true,
    // 二次验证
    val totpStep: Boolean = false,
    val useBackup: Boolean = false,
    val totp: String = "",
    val backupCode: String = "",
    // UI 显隐状态
    val passwordVisible: Boolean = false,
    val repeatVisible: Boolean = false,
    // 进行中状态
    val busy: Boolean = false,
    val otpBusy: Boolean = false,
    val remainingSec: Int = 0,
    // 反馈
    val message: String? = null,
    val missing: List<String> = emptyList(),
    val devCode: String? = null,
    val hasError: Boolean = false,
    val completed: Boolean = false,
) {
    /**
     * In the second-factor step only busy and the chosen code count; otherwise email, password and
     * code are required, and the repeated password too on tab 1.
     */
    val canSubmit: Boolean
        get() = if (totpStep) {
            // A TOTP needs exactly 6 characters, so "12345" blocks submit; a backup code only has
            // to be non-blank.
            !busy && if (useBackup) backupCode.isNotBlank() else totp.length == 6
        } else {
            !busy && !otpBusy &&
                email.isNotBlank() &&
                password.isNotBlank() &&
                code.isNotBlank() &&
                (tab != 1 || repeatPassword.isNotBlank())
        }

    /**
     * Any tab other than 1 or 2, not just 0, gives the sign-in label.
     */
    val goLabelKey: String
        get() = when (tab) {
            1 -> "注册"
            2 -> "重设密码"
            else -> "登录"
        }
}
