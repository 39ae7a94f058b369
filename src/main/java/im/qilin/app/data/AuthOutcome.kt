/*
 * Closed set of results from the auth calls. Failure carries the HTTP status (0 for network
 * errors), an error code, and a message that defaults to the code.
 */
package im.qilin.app.data

/** 登录/注册/重设密码的结果。 */
sealed class AuthOutcome {
    /** 需要两步验证码（TOTP）。 */
    data class NeedTotp(val email: String) : AuthOutcome()
    data class Success(val session: AccountSession) : AuthOutcome()
    data object RegisterOk : AuthOutcome()
    data object ResetOk : AuthOutcome()
    data class Failure(val status: Int, val error: String, val message: String = error) : AuthOutcome()
}
