/*
 * Carries either a successful VIP checkout or a failure message.
 */
package im.qilin.app.data

sealed class VipPayResult {
    data class Ok(val checkout: VipCheckout) : VipPayResult()
    data class Fail(val message: String) : VipPayResult()
}
