/*
 * Wraps the two-step verification disable form in a composable function object. The constructor
 * captures the totp, backup and email codes, the via choice, the progress flags and the callbacks,
 * and invoke hands them all to securityScreenBody. An instance can be stored and passed wherever a
 * @Composable () -> Unit is expected.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composable

class TwoFaDisableContent(
    private val totp: String,
    private val onTotpChange: (String) -> Unit,
    private val backup: String,
    private val onBackupChange: (String) -> Unit,
    private val email: String,
    private val onEmailChange: (String) -> Unit,
    private val via: String,
    private val onViaChange: (String) -> Unit,
    private val busy: Boolean,
    private val otpSent: Boolean,
    private val onCancel: () -> Unit,
    private val onConfirm: () -> Unit,
    private val backupRemaining: Int,
    private val codeLength: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments pass through in declaration order. The four text/callback pairs share the same
        // types, so swapping two of them would still compile.
        securityScreenBody(totp, onTotpChange, backup, onBackupChange, email, onEmailChange, via, onViaChange, busy, otpSent, onCancel, onConfirm, backupRemaining, codeLength)
    }

}
