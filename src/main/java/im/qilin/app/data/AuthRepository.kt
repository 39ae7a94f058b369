/*
 * Runs the email-based auth flows against the API and keeps local account state in the store. Each
 * method trims the email, rejects missing input with a status-400 Failure before any network call,
 * sends one POST, and maps the reply to an outcome. Any thrown Exception becomes the same network
 * Failure with status 0. Login also places the returned session into the store, and logout removes
 * only the active account.
 */
package im.qilin.app.data

/**
 * 认证业务：发码 / 登录 / 注册 / 重设 / 退出。
 * 纯逻辑，HTTP 走 [ApiClient]，持久化走 [SessionStore]。不碰 UI，不碰 Context。
 */
class AuthRepository(
    private val api: ApiClient,
    private val store: SessionStore,
    private val otpCooldownSec: Int = 120,
) {

    /** 请求一封送达邮箱的一次性验证码。 */
    fun sendOtp(email: String, purpose: String): OtpOutcome {
        // Only the email is trimmed; passwords are sent exactly as typed.
        val clean = email.trim()
        if (clean.isEmpty()) return OtpOutcome.Failure(400, "email-required", "请填写邮箱")
        return try {
            val res = api.request("POST", "/v1/auth/otp", JsonParsers.otpBody(clean, purpose))
            if (!res.ok) {
                OtpOutcome.Failure(res.status, JsonParsers.errorCode(res.body),
                    JsonParsers.userFacingError(res.status, res.body, "验证码没有发出"))
            } else {
                // The configured cooldown, 120 seconds by default, is passed along to parseOtp
                // with the success body.
                JsonParsers.parseOtp(res.body, otpCooldownSec)
            }
        } catch (e: Exception) {
            // Parsing errors thrown inside the try also land here and are reported as network
            // failures.
            OtpOutcome.Failure(0, "network", NETWORK_HINT)
        }
    }

    /**
     * 登录。`deviceId` 每次从 store 取。
     * [trustDevice] 默认 true。
     */
    fun login(email: String, password: String, code: String, trustDevice: Boolean = true,
              totp: String = "", backupCode: String = ""): AuthOutcome {
        val clean = email.trim()
        if (clean.isEmpty() || password.isEmpty()) {
            return AuthOutcome.Failure(400, "incomplete", "请填写邮箱和密码")
        }
        return try {
            // deviceId is read from the store on every call, not cached in this class.
            val res = api.request("POST", "/v1/auth/login",
                JsonParsers.loginBody(clean, password, code.trim(), store.deviceId, trustDevice,
                    totp, backupCode))
            // Only exactly 200 is parsed; any other status, even another 2xx, takes the failure
            // branch.
            if (res.status == 200) {
                val outcome = JsonParsers.parseLogin(res.body)
                // Only a Success is placed. A NeedTotp result skips placement, and a placeAccount
                // result of 0 turns the login into a 409 naming the store's account limit.
                if (outcome is AuthOutcome.Success && store.placeAccount(outcome.session) == 0) {
                    AuthOutcome.Failure(409, "max-accounts",
                        "这台设备最多同时登录 ${store.maxAccounts} 个帐号")
                } else {
                    outcome
                }
            } else {
                AuthOutcome.Failure(res.status, JsonParsers.errorCode(res.body),
                    JsonParsers.userFacingError(res.status, res.body, "登录失败"))
            }
        } catch (e: Exception) {
            AuthOutcome.Failure(0, "network", NETWORK_HINT)
        }
    }

    /** 注册。注册成功**不自动登录**——调用方应回到登录页。 */
    fun register(email: String, password: String, code: String,
                 displayName: String = ""): AuthOutcome {
        val clean = email.trim()
        // Unlike login, register and reset require a non-blank code.
        if (clean.isEmpty() || password.isEmpty() || code.isBlank()) {
            return AuthOutcome.Failure(400, "incomplete", "请填写邮箱、密码和验证码")
        }
        return try {
            val name = displayName.ifBlank { clean.substringBefore("@") }
            val res = api.request("POST", "/v1/auth/register",
                JsonParsers.registerBody(clean, password, code.trim(), name))
            // Any 2xx counts as success; no session is stored here.
            if (res.status in 200..299) AuthOutcome.RegisterOk
            else AuthOutcome.Failure(res.status, JsonParsers.errorCode(res.body),
                JsonParsers.userFacingError(res.status, res.body, "注册没有完成"))
        } catch (e: Exception) {
            AuthOutcome.Failure(0, "network", NETWORK_HINT)
        }
    }

    fun resetPassword(email: String, password: String, code: String): AuthOutcome {
        val clean = email.trim()
        if (clean.isEmpty() || password.isEmpty() || code.isBlank()) {
            return AuthOutcome.Failure(400, "incomplete", "请填写邮箱、新密码和验证码")
        }
        return try {
            val res = api.request("POST", "/v1/auth/reset",
                JsonParsers.resetBody(clean, password, code.trim()))
            if (res.status in 200..299) AuthOutcome.ResetOk
            else AuthOutcome.Failure(res.status, JsonParsers.errorCode(res.body),
                JsonParsers.userFacingError(res.status, res.body, "没有重设密码"))
        } catch (e: Exception) {
            AuthOutcome.Failure(0, "network", NETWORK_HINT)
        }
    }

    /** 退出：只吊销**当前**帐号的令牌，保留本机其他已登录帐号。 */
    fun logout() {
        val s = store.session
        val token = s?.token
        // With no active session or a blank token, nothing is sent to the server.
        if (!token.isNullOrBlank()) {
            try {
                api.request("POST", "/v1/auth/logout", "{}", token)
            } catch (_: Throwable) {
                // 登出请求失败也照样清掉本地会话
            }
        }
        // Runs whether or not the server call succeeded, because every Throwable is caught above.
        store.removeActive()
    }

    /** 返回当前会话，不校验令牌有效性。 */
    fun currentSession(): AccountSession? = store.session

    companion object {
        /**
         * Shared message for every caught exception across all four network methods.
         */
        private const val NETWORK_HINT = "无法连接服务器，请检查网络后重试"
    }
}
