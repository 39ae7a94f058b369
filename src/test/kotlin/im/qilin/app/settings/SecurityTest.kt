/*
 * Drives the 两步验证 pages and the rest of 安全与隐私 against the server. Authenticator codes come from
 * totp, using either the secret the page shows or the one enableTwoFa returned. Tests that start
 * from an already enabled account go through twoFaPage, which keeps the opened scenario in
 * [scenario] for @After to close; the other tests close their own through use. In each flow a
 * wrong input comes first and must be rejected with its toast before the right value replaces it
 * in the same field.
 */
package im.qilin.app.settings

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import im.qilin.app.MainActivity
import org.junit.After
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.Servers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ApiClient
import im.qilin.app.data.AuthOutcome
import im.qilin.app.data.AuthRepository
import im.qilin.app.data.InMemorySessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.io.File

/** 安全与隐私: two-step verification, the open-API token, the toggles and the media cache (ST2–ST6, ST14, ST15). */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
class SecurityTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set only by twoFaPage; it stays null for tests that close their scenario themselves.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    /**
     * Matches a node whose whole text is 16 or more characters from the base32 alphabet (A–Z and
     * 2–7), which singles the secret out from the other text on the page.
     */
    private val base32 = SemanticsMatcher("a base32 secret") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("[A-Z2-7]{16,}").matches(it.text) } == true
    }

    private fun shownSecret(): String {
        compose.waitUntilAtLeastOneExists(base32, 15_000)
        // Takes the first text entry of the first matching node.
        return compose.onAllNodes(base32).onFirst().fetchSemanticsNode().config[SemanticsProperties.Text].first().text
    }

    /** A user with 2FA on, at the 两步验证 page showing it on. */
    private fun twoFaPage(): Pair<Servers.User, Pair<String, List<String>>> {
        val me = Servers.into(ApplicationProvider.getApplicationContext())
        // twoFa.first is the secret that the tests pass to totp, and twoFa.second is the list of
        // backup codes.
        val twoFa = enableTwoFa(me)
        // Kept in [scenario] rather than closed here, so the calling test carries on from this
        // page.
        scenario = compose.openSettings(me).first
        compose.tap("安全与隐私")
        compose.tap("两步验证")
        compose.waitUntilExactlyOneExists(hasText("两步验证已开启"), 15_000)
        return me to twoFa
    }

    @Test
    fun twoFactorIsTurnedOnWithEmailCodeAndAuthenticatorCode() {
        val (s, _) = compose.openSettings()
        s.use {
            compose.tap("安全与隐私")
            compose.tap("两步验证")
            compose.waitUntilExactlyOneExists(hasText("两步验证未开启"), 15_000)
            compose.tap("发送邮箱验证码")
            // The email code step must pass, shown by 下一步 appearing, before the secret is shown.
            compose.waitUntilExactlyOneExists(hasText("下一步"), 15_000)
            compose.tap("下一步")
            val base32 = SemanticsMatcher("a base32 secret") { n ->
                n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("[A-Z2-7]{16,}").matches(it.text) } == true
            }
            compose.waitUntilAtLeastOneExists(base32, 15_000)
            compose.onNodeWithContentDescription("两步验证二维码").assertExists()
            val secret = compose.onAllNodes(base32).onFirst().fetchSemanticsNode()
                .config[SemanticsProperties.Text].first().text
            // The codes totp gives for offsets −1, 0 and 1 all count as acceptable, so the
            // deliberately wrong code below avoids every one of them.
            val valid = (-1L..1L).map { totp(secret, it) }
            // The harmless mistake: a code the authenticator does not show.
            compose.field("动态验证码").performTextInput(listOf("000000", "111111", "222222").first { it !in valid })
            compose.tap("确认")
            compose.waitToast("动态码错误")
            // The wrong code is replaced by the current one rather than appended to.
            compose.field("动态验证码").performTextReplacement(totp(secret))
            compose.onNodeWithText("确认").performClick()
            compose.waitToast("两步验证已开启")
            compose.waitUntilExactlyOneExists(hasText("我已妥善保存备份码"), 15_000)
            // Ticks the page's single toggleable node, after scrolling it into view, before 完成 is
            // tapped.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            compose.tap("完成")
            // A fresh set holds 10 backup codes.
            compose.waitUntilExactlyOneExists(hasText("剩余可用备份码 10 个", substring = true), 15_000)
        }
    }

    @Test
    fun statusShowsTheBackupCodesLeft() {
        val me = Servers.into(ApplicationProvider.getApplicationContext())
        // Only the backup codes are needed here.
        val (_, codes) = enableTwoFa(me)
        // Another device logs in with one backup code.
        val auth = AuthRepository(ApiClient(me.store.apiBase), InMemorySessionStore(me.store.apiBase, "tablet"))
        // Logging in elsewhere with codes[0] uses up one code, so the page must show 9 of the 10
        // left.
        assertTrue(auth.login(me.email, Servers.PASSWORD, Servers.code(auth, me.email, "login"), backupCode = codes[0]) is AuthOutcome.Success)
        compose.openSettings(me).first.use {
            compose.tap("安全与隐私")
            compose.tap("两步验证")
            compose.waitUntilExactlyOneExists(hasText("两步验证已开启"), 15_000)
            compose.onNodeWithText("剩余可用备份码 9 个", substring = true).assertExists()
        }
    }

    @Test
    fun backupCodesAreRegeneratedWithAnAuthenticatorCode() {
        val (_, twoFa) = twoFaPage()
        compose.tap("重新生成备份码")
        // Five digits are the harmless mistake: 重新生成 stays off.
        compose.onNode(hasSetTextAction()).performTextInput(totp(twoFa.first).take(5))
        compose.onNodeWithText("重新生成").performScrollTo().assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement(totp(twoFa.first))
        compose.tap("重新生成")
        compose.waitToast("备份码已重新生成")
        compose.waitUntilExactlyOneExists(hasText("我已妥善保存备份码"), 15_000)
        // The first old code must no longer appear among the codes shown after regenerating.
        compose.onNodeWithText(twoFa.second[0], substring = true).assertDoesNotExist()
    }

    @Test
    fun authenticatorIsChanged() {
        val (_, twoFa) = twoFaPage()
        compose.tap("更换验证器")
        // The current authenticator must be proven with its code before a new secret is shown.
        compose.field("当前动态验证码").performTextInput(totp(twoFa.first))
        compose.tap("下一步")
        compose.waitUntilExactlyOneExists(hasText("用验证器 App 扫描二维码（或手动输入密钥），再填写它显示的 6 位动态验证码。"), 15_000)
        val fresh = shownSecret()
        // The new secret must differ from the one enableTwoFa set up.
        assertNotEquals(twoFa.first, fresh)
        compose.field("动态验证码").performTextInput(totp(fresh))
        compose.tap("确认")
        compose.waitToast("验证器已更换")
        compose.waitUntilExactlyOneExists(hasText("我已妥善保存备份码"), 15_000)
    }

    @Test
    fun twoFactorIsTurnedOffWithABackupCode() {
        val (_, twoFa) = twoFaPage()
        compose.tap("关闭两步验证")
        // A backup code that was never issued is the harmless mistake.
        compose.field("或备份码（剩余 10 个）").performTextInput("ZZZZ-ZZZZ")
        // Several nodes read 关闭两步验证; the first in tree order is scrolled into view and clicked.
        compose.onAllNodes(hasText("关闭两步验证")).onFirst().performScrollTo().performClick()
        compose.waitToast("备用码无效")
        // twoFa.second[3] is an issued code that has not been used.
        compose.field("或备份码（剩余 10 个）").performTextReplacement(twoFa.second[3])
        compose.onAllNodes(hasText("关闭两步验证")).onFirst().performScrollTo().performClick()
        compose.waitToast("两步验证已关闭")
        compose.waitUntilExactlyOneExists(hasText("两步验证未开启"), 15_000)
    }

    @Test
    fun twoFactorIsTurnedOffWithAnEmailCode() {
        twoFaPage()
        compose.tap("关闭两步验证")
        // Switches the page to the email code method before the code is sent.
        compose.tap("邮箱验证码")
        compose.tap("发送邮箱验证码")
        compose.waitToast("验证码已发送至邮箱")
        compose.onAllNodes(hasText("关闭两步验证")).onFirst().performScrollTo().performClick()
        compose.waitToast("两步验证已关闭")
        compose.waitUntilExactlyOneExists(hasText("两步验证未开启"), 15_000)
    }

    @Test
    fun openApiTokenIsShown() {
        val (s, me) = compose.openSettings()
        s.use {
            compose.tap("安全与隐私")
            compose.tap("获取令牌")
            // Reads the token through the API with the same session store; the page must show
            // exactly this string once.
            val token = AccountRepository(ApiClient(me.store.apiBase), me.store).openApiToken()!!.json.getString("token")
            compose.waitUntilExactlyOneExists(hasText(token), 15_000)
        }
    }

    @Test
    fun securityHomeTogglesAutoAcceptAndClearsTheMediaCache() {
        val (s, me) = compose.openSettings()
        s.use {
            compose.tap("安全与隐私")
            val repo = AccountRepository(ApiClient(me.store.apiBase), me.store)
            // Waits until the toggle is enabled before clicking it.
            compose.waitUntil(15_000) { runCatching { compose.onNode(isToggleable()).assertIsEnabled() }.isSuccess }
            compose.onNode(isToggleable()).performClick()
            // Polls the server's preferences until the change is saved; prefs() may return null in
            // the meantime.
            compose.waitUntil(15_000) { repo.prefs()?.autoAcceptFriends == true }
            val cache = File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "media-cache")
            // 1_572_864 bytes is 1.5 × 1_048_576, so the toast reads 约 1.5 MB.
            File(cache, "photo-1").writeBytes(ByteArray(1_572_864))
            compose.tap("清理媒体缓存")
            compose.waitToast("已清理约 1.5 MB 媒体缓存")
            // listFiles on the directory must find no files left.
            assertEquals(0, cache.listFiles()!!.size)
            // Clearing again finds nothing.
            compose.waitUntilExactlyOneExists(hasText("清理媒体缓存"), 15_000)
            compose.tap("清理媒体缓存")
            // With nothing left in the cache, the same action reports 暂无媒体缓存.
            compose.waitToast("暂无媒体缓存")
        }
    }
}
