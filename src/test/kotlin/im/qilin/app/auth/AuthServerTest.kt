/*
 * Calls AuthRepository against the servers with no UI. Each test makes an InMemorySessionStore
 * with its own device id and reads dev codes from sendOtp. It checks the exact AuthOutcome,
 * including the error code and the message the user sees. The second test turns on two-step login
 * for a new user and shows that a backup code works only once.
 */
package im.qilin.app.auth

import im.qilin.app.BuildConfig
import im.qilin.app.Servers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ApiClient
import im.qilin.app.data.AuthOutcome
import im.qilin.app.data.AuthRepository
import im.qilin.app.data.InMemorySessionStore
import im.qilin.app.data.OtpOutcome
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The servers' side of the auth jobs through the app's own AuthRepository: send a code, register,
 * log in, and the refusals (wrong code, a taken email, a second step) mapped to the texts the login
 * page shows.
 */
class AuthServerTest {
    /**
     * Returns the store together with its repository, so a test can inspect the session the
     * repository saved. The nanoTime device id keeps each call's device separate.
     */
    private fun auth(device: String = "dev-${System.nanoTime()}") =
        InMemorySessionStore(BuildConfig.API_BASE, device).let { it to AuthRepository(ApiClient(it.apiBase), it) }

    /**
     * Any six-digit code other than the given one: 000000, or 111111 when the code is 000000.
     */
    private fun wrong(code: String) = if (code == "000000") "111111" else "000000"

    @Test
    fun codeRegisterLoginAndWrongCodesAreRefused() {
        val (store, auth) = auth()
        val email = "srv-${System.nanoTime()}@example.org"
        val sent = auth.sendOtp(email, "register") as OtpOutcome.Sent
        assertTrue(sent.devCode!!.matches(Regex("\\d{6}")))
        assertEquals(AuthOutcome.Failure(400, "bad-otp", "验证码不正确"),
            auth.register(email, Servers.PASSWORD, wrong(sent.devCode!!)))
        assertEquals(AuthOutcome.RegisterOk, auth.register(email, Servers.PASSWORD, sent.devCode!!))
        // Once the email is registered, asking for a register code for it is refused.
        assertEquals("这个邮箱已经注册，请切换到登录", (auth.sendOtp(email, "register") as OtpOutcome.Failure).message)

        val code = Servers.code(auth, email, "login")
        assertEquals(AuthOutcome.Failure(400, "bad-otp", "验证码不正确"),
            auth.login(email, Servers.PASSWORD, wrong(code), trustDevice = false))
        assertEquals(AuthOutcome.Failure(401, "bad-credentials", "邮箱或密码不正确"),
            auth.login(email, "Wrong-pass1", code, trustDevice = false))
        // trustDevice false leaves this device untrusted, which the login with an empty code below
        // relies on.
        val session = (auth.login(email, Servers.PASSWORD, code, trustDevice = false) as AuthOutcome.Success).session
        assertEquals(session, store.session)
        // Not trusted: the next login on this device needs a code again.
        assertTrue(auth.login(email, Servers.PASSWORD, "") is AuthOutcome.Failure)
    }

    @Test
    fun aSecondStepTakesAnAuthenticatorOrABackupCodeOnce() {
        val user = Servers.newUser()
        val account = AccountRepository(ApiClient(BuildConfig.API_BASE), user.store)
        // The steps run in order. An email code for 2fa-setup goes first. setup then returns the
        // base32 secret. confirm, given a current TOTP, returns the backup codes.
        val setup = account.sendEmailOtp(user.email, "2fa-setup")!!.json.getString("devCode")
        val secret = account.twoFaCall("/v1/auth/2fa/setup", JSONObject().put("code", setup))!!.json.getString("secret")
        val backup = account.twoFaCall("/v1/auth/2fa/confirm", JSONObject().put("code", totpNow(secret)))!!
            .json.getJSONArray("backupCodes").getString(0)

        val (_, auth) = auth()
        val code = Servers.code(auth, user.email, "login")
        // With two-step login on, a correct password and email code only get as far as NeedTotp.
        assertEquals(AuthOutcome.NeedTotp(user.email), auth.login(user.email, Servers.PASSWORD, code, false))
        // The second step goes without the email code; a wrong authenticator code is refused.
        assertEquals("动态验证码不正确",
            (auth.login(user.email, Servers.PASSWORD, "", false, totp = wrong(totpNow(secret))) as AuthOutcome.Failure).message)
        assertTrue(auth.login(user.email, Servers.PASSWORD, "", false, backupCode = backup) is AuthOutcome.Success)

        // A second device needs the email code and the second step again; the backup code already
        // used is refused.
        val (_, again) = auth()
        assertTrue(again.login(user.email, Servers.PASSWORD, Servers.code(again, user.email, "login"), false) is AuthOutcome.NeedTotp)
        assertEquals("备份码不正确或已使用",
            (again.login(user.email, Servers.PASSWORD, "", false, backupCode = backup) as AuthOutcome.Failure).message)
    }
}
