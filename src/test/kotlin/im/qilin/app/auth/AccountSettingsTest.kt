/*
 * Drives the settings page for an account stored with Servers.into. One test deletes the account
 * with an emailed code; the other checks for an update and downloads it. Toasts are checked by
 * polling Robolectric's latest toast while idling the main looper. The rule runs on a
 * StandardTestDispatcher, and settle runs after each test. The update test changes the server's
 * advertised release through Servers.testCall and always restores version 2 in finally.
 */
package im.qilin.app.auth

import android.app.DownloadManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.BuildConfig
import im.qilin.app.Servers
import im.qilin.app.rooms.Ui.tap
import im.qilin.app.data.ApiClient
import im.qilin.app.data.AuthOutcome
import im.qilin.app.data.AuthRepository
import im.qilin.app.data.InMemorySessionStore
import org.junit.Assert.assertEquals
import kotlinx.coroutines.test.StandardTestDispatcher
import im.qilin.app.settings.openSettings
import org.junit.After
import im.qilin.app.rooms.Ui.settle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Account jobs on the settings page (A15, A16). */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class AccountSettingsTest {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    @After fun settle() = compose.settle()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Each poll idles the main looper so queued toasts get shown. Only the latest toast is
     * compared, so a text that matches an earlier toast passes at once.
     */
    private fun toast(text: String) = compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun a15_deleteMyAccount() {
        val me = Servers.into(context, "alice")
        compose.openSettings(me).first.use {
            compose.onNodeWithText("注销帐号").tap()
            compose.onNodeWithText("发送验证码").performClick()
            toast("验证码已发送至注册邮箱")
            // The server's dev code comes pre-filled; a wrong one keeps the account.
            val field = compose.onAllNodes(hasSetTextAction()).onLast()
            // Reads the dev code the field already holds, before it is replaced.
            val code = field.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
            // Picks a code that is surely different: 000000, or 111111 when the real code is
            // 000000.
            field.performTextClearance(); field.performTextInput(if (code == "000000") "111111" else "000000")
            compose.onNodeWithText("确认注销").performClick()
            toast("验证码错误")
            // Puts back the real code that was read earlier.
            field.performTextClearance(); field.performTextInput(code)
            compose.onNodeWithText("确认注销").performClick()
            toast("帐号已注销")
            // After deletion the app returns to the login page.
            compose.waitUntilExactlyOneExists(hasText("找回密码"), 15_000)
        }
        val auth = AuthRepository(ApiClient(BuildConfig.API_BASE), InMemorySessionStore(BuildConfig.API_BASE))
        // A login with the old password is refused as bad-credentials, which shows the account no
        // longer exists.
        assertEquals("bad-credentials", (auth.login(me.email, Servers.PASSWORD, "000000") as AuthOutcome.Failure).error)
    }

    @Test
    fun a16_checkForAnUpdateAndDownloadIt() {
        val me = Servers.into(context, "alice")
        // Posts a release record and returns the HTTP status. For example, release(3) advertises
        // versionCode 3, name 0.3.0 and a URL ending in app-3.apk.
        fun release(code: Int) = Servers.testCall("/v1/test/app-update", """{"versionCode":$code,"versionName":"0.$code.0",""" +
            """"downloadUrl":"${BuildConfig.API_BASE}/downloads/android/app-$code.apk","notes":"Release $code"}""")
        try {
            // The installed version is 2: the same version is nothing to download.
            assertEquals(200, release(2))
            compose.openSettings(me).first.use {
                compose.onNodeWithText("检查更新（0.1.1）").tap()
                toast("没有可下载的新版本")
                release(3)
                compose.onNodeWithText("检查更新（0.1.1）").tap()
                // Version 3 is above the installed 2, so 0.3.0 is offered.
                compose.waitUntilExactlyOneExists(hasText("发现新版本 0.3.0"), 15_000)
                compose.onNodeWithText("下载更新").performClick()
                toast("已开始下载，可在系统通知中查看")
            }
            val dm = context.getSystemService(DownloadManager::class.java)!!
            // Exactly one download is queued, and its URI is release 3's APK.
            dm.query(DownloadManager.Query()).use { c ->
                assertEquals(1, c.count); c.moveToFirst()
                assertEquals("${BuildConfig.API_BASE}/downloads/android/app-3.apk",
                    c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)))
            }
        } finally {
            release(2) // no newer version left for other tests' silent start-up check
        }
    }
}
