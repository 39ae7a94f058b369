/*
 * Shared Compose-test helpers drive the app under Robolectric. openSettings launches MainActivity
 * with a logged-in user and navigates to 设置, and tap, field and waitToast act on what that screen
 * then shows. totp computes an authenticator code locally from a base32 secret. enableTwoFa uses
 * that code to set up and confirm two-step verification through AccountRepository, so other tests
 * can start from a user with 2FA on. SettingsTest checks the settings home, feedback, privacy
 * policy and language pages; each test opens settings first and closes the scenario through use.
 */
package im.qilin.app.settings

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ApiClient
import im.qilin.app.i18n.AppLocale
import im.qilin.app.i18n.I18n
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.os.Looper
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** A phone-sized screen: the drawer's 设置 row lies below the default 470-dp window. */
const val PHONE = "w360dp-h780dp"

/** Starts the app logged in as [user] (a fresh one by default) and opens 设置 from the drawer. */
@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.openSettings(user: Servers.User? = null): Pair<ActivityScenario<MainActivity>, Servers.User> {
    // With no user given, Servers.into creates one against the application context before launch,
    // so MainActivity starts already logged in as that user.
    val me = user ?: Servers.into(ApplicationProvider.getApplicationContext())
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    // The home title appearing shows the activity is up; only then is the drawer opened, with up
    // to 20 seconds allowed for the first launch.
    waitUntilExactlyOneExists(hasText("麒麟"), 20_000)
    onNodeWithContentDescription("菜单").performClick()
    // Through the row's click action: a touch can land while the drawer still slides in.
    onNodeWithText("设置").performSemanticsAction(SemanticsActions.OnClick)
    // This row exists only on the settings home, so its presence confirms the navigation finished
    // before the caller acts.
    waitUntilExactlyOneExists(hasText("安全与隐私"), 20_000)
    // The caller gets the scenario to close, together with the user actually used, whether passed
    // in or freshly created.
    return scenario to me
}

/** Taps the row or button labelled [text], scrolled into view where it lies in a scrolling page. */
fun ComposeTestRule.tap(text: String) = onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

/** Waits for the latest toast to read [text], running the main looper meanwhile (toasts come after network calls). */
fun ComposeTestRule.waitToast(text: String) = try {
    // Robolectric's main looper must be idled by hand, or a toast posted from a callback never
    // shows; each poll drains it before reading the latest toast.
    waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == text }
} catch (e: Throwable) {
    // The rethrown assertion names the toast last seen, so a wrong message can be told apart from
    // none at all; the timeout is kept as its cause.
    throw AssertionError("toast \"$text\" not shown; latest: ${ShadowToast.getTextOfLatestToast()}", e)
}

/** The text field labelled [label]. */
fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/** The 6-digit RFC 6238 code an authenticator shows for a base32 [secret], [drift] steps away. */
fun totp(secret: String, drift: Long = 0): String {
    val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    // Bit accumulator for the base32 decode: buf gathers 5 bits per character, and bits counts how
    // many of them are not yet written out as bytes.
    var buf = 0L; var bits = 0
    val key = java.io.ByteArrayOutputStream()
    secret.trimEnd('=').uppercase().forEach { c ->
        buf = (buf shl 5) or alphabet.indexOf(c).toLong(); bits += 5
        // Once 8 bits are pending, the oldest 8 are shifted down and masked off as one key byte;
        // e.g. two characters give 10 bits, so one byte is written and 2 bits wait.
        if (bits >= 8) { bits -= 8; key.write(((buf shr bits) and 0xff).toInt()) }
    }
    // The step counts 30-second windows since the epoch; drift moves it by whole windows, e.g. -1
    // gives the code shown in the previous window.
    val step = System.currentTimeMillis() / 30_000 + drift
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
    // The step is hashed as 8 big-endian bytes, the order ByteBuffer writes by default.
    val h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array())
    // The low 4 bits of the last hash byte give an offset from 0 to 15; the 4 bytes starting
    // there, with the top bit cleared, form a 31-bit number.
    val o = h.last().toInt() and 0xf
    val n = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
        ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
    // Keeps the low six decimal digits, zero-padded, e.g. 1234 becomes 001234.
    return "%06d".format(n % 1_000_000)
}

/** Turns 2FA on for [user] through the app's AccountRepository; returns the secret and backup codes. */
fun enableTwoFa(user: Servers.User): Pair<String, List<String>> {
    // The repository is built on the user's own store and API base, so its calls carry that user's
    // session.
    val repo = AccountRepository(ApiClient(user.store.apiBase), user.store)
    // The email code is read from the devCode field of the response, so no mail is needed; !!
    // fails the test if the call gives null.
    val code = repo.sendEmailOtp(user.email, "2fa-setup")!!.json.getString("devCode")
    // Setup takes the email code and answers with the base32 secret that totp decodes next.
    val secret = repo.twoFaCall("/v1/auth/2fa/setup", JSONObject().put("code", code))!!.json.getString("secret")
    // Confirm must follow setup, because its code is derived from the secret that setup returned;
    // the response carries the backup codes.
    val codes = repo.twoFaCall("/v1/auth/2fa/confirm", JSONObject().put("code", totp(secret)))!!.json.getJSONArray("backupCodes")
    return secret to List(codes.length()) { codes.getString(it) }
}

/** Settings home and its sub-pages, feedback, privacy and language (jobs ST1, ST11–ST13). */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
class SettingsTest {
    /**
     * An empty rule hosts no activity of its own and attaches to whatever ActivityScenario
     * launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Back is sent through the activity's dispatcher on its own thread, returning from a sub-page
     * to the settings home.
     */
    private fun back(s: ActivityScenario<MainActivity>) = s.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun settingsHomeOpensItsSubPages() {
        val (s, me) = compose.openSettings()
        s.use {
            // The home shows the signed-in email, proving the fresh account is the one logged in.
            compose.waitUntilExactlyOneExists(hasText(me.email), 15_000)
            compose.tap("设备")
            compose.waitUntilExactlyOneExists(hasText("自动终止会话"), 15_000)
            back(s)
            compose.tap("密钥备份")
            // The label may show more than once on the sub-page, so at least one match is awaited
            // rather than exactly one.
            compose.waitUntilAtLeastOneExists(hasText("密钥备份"), 15_000)
            back(s)
            compose.tap("安全与隐私")
            compose.waitUntilExactlyOneExists(hasText("两步验证"), 15_000)
        }
    }

    @Test
    fun sendingFeedbackThanksTheUser() {
        val (s, _) = compose.openSettings()
        s.use {
            compose.tap("给我们留言")
            // The counter reading 0/2000 shows the empty feedback form has opened.
            compose.waitUntilExactlyOneExists(hasText("0/2000"), 15_000)
            // Blank text is the harmless mistake: 提交 stays disabled.
            compose.onNode(hasSetTextAction()).performTextInput("   ")
            compose.onNodeWithText("提交").performScrollTo().assertIsNotEnabled()
            // The real text is typed after the three spaces already in the field, so the content
            // is no longer blank and 提交 can be pressed.
            compose.onNode(hasSetTextAction()).performTextInput("语音消息偶尔没有声音")
            compose.tap("提交")
            // The thanks come as a toast after the submit request, hence waitToast with its looper
            // pumping.
            compose.waitToast("感谢你的留言，我们会尽快查看")
        }
    }

    @Test
    fun privacyPolicyIsReadable() {
        val (s, _) = compose.openSettings()
        s.use {
            compose.tap("隐私条款")
            // The page's update line is the marker that the policy text has loaded.
            compose.waitUntilExactlyOneExists(hasText("更新日期：2026年11月3日"), 15_000)
            compose.onNodeWithText("1. 我们提供服务时会处理什么").assertExists()
        }
    }

    @Test
    fun languageSwitchesFromSettings() {
        val (s, _) = compose.openSettings()
        // The chosen locale is held by I18n outside the activity, so finally restores ZhHans even
        // if the wait fails; otherwise later tests would look for Chinese labels on an English
        // screen.
        try {
            s.use {
                compose.tap("语言")
                compose.tap("English")
                // The row's heading now reading Language shows the switch took effect on screen.
                compose.waitUntilExactlyOneExists(hasText("Language"), 15_000)
            }
        } finally {
            I18n.setLocale(AppLocale.ZhHans)
        }
    }
}
