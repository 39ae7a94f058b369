/*
 * Wraps the two-factor screen's ten state holders in a no-argument function object, so the go-home
 * reset can be handed around as a plain `() -> Unit` callback.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState

/** 两步验证页：goHome，重置各验证相关状态。 */
internal class TwoFaScreenGoHomeAction(
    private val emailCode: MutableState<String>,
    private val totpCode: MutableState<String>,
    private val backupCode: MutableState<String>,
    private val otpSent: MutableState<Boolean>,
    private val secret: MutableState<String>,
    private val otpauth: MutableState<String>,
    private val backupCodes: MutableState<List<String>>,
    private val backupAck: MutableState<Boolean>,
    private val rebind: MutableState<Boolean>,
    private val view: MutableState<String>,
) : () -> Unit {
    /**
     * Each call passes all ten states, in constructor order, to `twoFaScreenGoHome`.
     */
    override fun invoke() = twoFaScreenGoHome(
        emailCode, totpCode, backupCode, otpSent, secret, otpauth, backupCodes, backupAck, rebind, view,
    )
}
