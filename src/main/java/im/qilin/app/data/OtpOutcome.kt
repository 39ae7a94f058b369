/*
 * OTP send result: Sent holds timings and an optional code, Failure a status and error text.
 */
package im.qilin.app.data

sealed class OtpOutcome {
    data class Sent(val ttlSec: Int, val cooldownSec: Int, val devCode: String? = null) : OtpOutcome()
    data class Failure(val status: Int, val error: String, val message: String = error) : OtpOutcome()
}
