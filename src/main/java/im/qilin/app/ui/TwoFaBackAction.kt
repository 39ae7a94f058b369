/*
 * Function object for the back action of the two-factor screen. It holds onDone and the screen's
 * ten state holders, and on invoke hands all of them to twoFaScreenBack.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState

/**
 * It keeps the holders rather than their values, so twoFaScreenBack reads the states as they are
 * at the back press, not as they were at construction.
 */
class TwoFaBackAction(
    private val onDone: () -> Unit,
    private val emailCode: MutableState<*>,
    private val totpCode: MutableState<*>,
    private val backupCode: MutableState<*>,
    private val otpSent: MutableState<*>,
    private val secret: MutableState<*>,
    private val otpauth: MutableState<*>,
    private val backupCodes: MutableState<*>,
    private val backupAck: MutableState<*>,
    private val rebind: MutableState<*>,
    private val view: MutableState<*>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // All ten states are MutableState<*>, so the compiler cannot catch a reordering here.
        // Their order must match twoFaScreenBack's parameters. The result is returned as is.
        return twoFaScreenBack(onDone, emailCode, totpCode, backupCode, otpSent, secret, otpauth, backupCodes, backupAck, rebind, view)
    }

}
