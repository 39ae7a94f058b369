/*
 * UI tests of the login page, each launching MainActivity with no stored account. Users come from
 * Servers.newUser, which logs them in only on separate in-memory stores, so the app still opens on
 * the login page. Text goes in through LoginForm's indexed fields. Where it matters, the result is
 * checked on the server afterwards through a new AuthRepository. After each test the language goes
 * back to simplified Chinese, because a6 switches it to English.
 */
package im.qilin.app.auth

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.BuildConfig
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ApiClient
import im.qilin.app.data.AuthOutcome
import im.qilin.app.data.AuthRepository
import im.qilin.app.data.InMemorySessionStore
import im.qilin.app.data.PrefsSessionStore
import im.qilin.app.i18n.AppLocale
import im.qilin.app.i18n.I18n
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The login page's jobs (A1–A6), from MainActivity without a stored session. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val form = LoginForm(compose)

    @After fun backToSimplified() = I18n.setLocale(AppLocale.ZhHans)

    @Test
    fun a1_logInWithEmailPasswordAndCodeTrustingTheDevice() {
        val user = Servers.newUser()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The address alice@example is rejected with 邮箱格式不正确 before the real login is tried.
            form.type(0, "alice@example"); form.type(1, Servers.PASSWORD); form.type(2, "123456")
            form.go("登录")
            compose.onNodeWithText("邮箱格式不正确").assertExists()
            form.logIn(user.email)
            compose.onNodeWithText("找回密码").assertDoesNotExist()
        }
        // 信任此设备30天 was on: this device now logs in without an email code.
        val device = PrefsSessionStore(ApplicationProvider.getApplicationContext(), BuildConfig.API_BASE).deviceId
        val store = InMemorySessionStore(BuildConfig.API_BASE, device)
        // The login succeeds with an empty code because this device was trusted at login;
        // AuthServerTest shows an untrusted device is refused.
        assertTrue(AuthRepository(ApiClient(BuildConfig.API_BASE), store).login(user.email, Servers.PASSWORD, "") is AuthOutcome.Success)
    }

    @Test
    fun a2_requestAnEmailCode() {
        val user = Servers.newUser()
        ActivityScenario.launch(MainActivity::class.java).use {
            // With the email field empty, the page asks for an email.
            compose.onNodeWithText("发送验证码").performClick()
            compose.onNodeWithText("请填写邮箱").assertExists()
            // A unique address, so it is never registered and the server says so.
            form.type(0, "nobody-${System.nanoTime()}@example.org")
            compose.onNodeWithText("发送验证码").performClick()
            compose.waitUntilExactlyOneExists(hasText("这个邮箱还没有注册"), 15_000)
            form.type(0, user.email)
            form.sendCode()
            compose.onNode(hasText("验证码已发送至您的邮箱，10分钟内有效", substring = true)).assertExists()
            // The cooldown replaces the link with its countdown.
            compose.onNodeWithText("发送验证码").assertDoesNotExist()
        }
    }

    @Test
    fun a3_finishLoginWithAnAuthenticatorCode() {
        val user = Servers.newUser()
        val account = AccountRepository(ApiClient(BuildConfig.API_BASE), user.store)
        val setupCode = account.sendEmailOtp(user.email, "2fa-setup")!!.json.getString("devCode")
        // Two-step login is turned on before launch, so after the email code the page asks for an
        // authenticator code.
        val secret = account.twoFaCall("/v1/auth/2fa/setup", JSONObject().put("code", setupCode))!!.json.getString("secret")
        assertTrue(account.twoFaCall("/v1/auth/2fa/confirm", JSONObject().put("code", totpNow(secret)))!!.ok)
        ActivityScenario.launch(MainActivity::class.java).use {
            form.type(0, user.email); form.type(1, Servers.PASSWORD); form.type(2, form.sendCode())
            form.go("登录")
            compose.waitUntilExactlyOneExists(hasText("两步验证已开启", substring = true), 15_000)
            // The field drops spaces and dashes, so "12 34-5" reads 12345, and five digits keep 登录
            // disabled.
            form.type(0, "12 34-5")
            form.field(0).assertTextEquals("12345")
            compose.onNodeWithText("登录").assertIsNotEnabled()
            form.type(0, totpNow(secret))
            form.go("登录")
            form.waitForDialogs()
        }
    }

    @Test
    fun a4_registerANewAccount() {
        val email = "new-${System.nanoTime()}@example.org"
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("注册").performClick()
            // On the register tab the fields are email, name, password, repeated password and
            // code.
            form.type(0, email); form.type(1, "Newcomer")
            form.type(2, "password1"); form.type(3, "password1"); form.type(4, "123456")
            form.go("注册")
            // password1 lacks an uppercase letter and a special character, which the message
            // lists.
            compose.onNodeWithText("密码不符合要求，还缺：大写英文、特殊字符").assertExists()
            form.type(2, Servers.PASSWORD); form.type(3, Servers.PASSWORD); form.type(4, form.sendCode())
            form.go("注册")
            // Registration does not log in; the login below is done separately.
            compose.waitUntilExactlyOneExists(hasText("注册成功。请再获取一次登录验证码。"), 15_000)
        }
        val auth = AuthRepository(ApiClient(BuildConfig.API_BASE), InMemorySessionStore(BuildConfig.API_BASE))
        val out = auth.login(email, Servers.PASSWORD, Servers.code(auth, email, "login"))
        // The name typed at registration comes back as the session's display name.
        assertEquals("Newcomer", (out as AuthOutcome.Success).session.displayName)
    }

    @Test
    fun a5_resetAForgottenPassword() {
        val user = Servers.newUser()
        val newPassword = "Fresh-pass2"
        ActivityScenario.launch(MainActivity::class.java).use {
            // The email goes in first because tapping 找回密码 sends the code to it.
            form.type(0, user.email)
            compose.onNodeWithText("找回密码").performClick()
            // 找回密码 sends the reset code at once.
            val code = form.shownCode()
            // On this form, field 1 is the new password and field 2 is the code; five digits are
            // refused.
            form.type(1, newPassword); form.type(2, "12345")
            form.go("重设密码")
            compose.onNodeWithText("请填写 6 位验证码").assertExists()
            form.type(2, code)
            form.go("重设密码")
            compose.waitUntilExactlyOneExists(hasText("密码已重设。请获取登录验证码后再登录。"), 15_000)
        }
        val auth = AuthRepository(ApiClient(BuildConfig.API_BASE), InMemorySessionStore(BuildConfig.API_BASE))
        // Logging in with the new password shows the reset took effect.
        assertTrue(auth.login(user.email, newPassword, Servers.code(auth, user.email, "login")) is AuthOutcome.Success)
    }

    @Test
    fun a6_changeTheLanguage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("语言").performClick()
            // Choosing English replaces the page's texts, so Forgot password shows in place of
            // 找回密码.
            compose.onNodeWithText("English").performClick()
            compose.onNodeWithText("Forgot password").assertExists()
            compose.onNodeWithText("找回密码").assertDoesNotExist()
        }
    }
}
