/*
 * Drives the account pages through MainActivity under Robolectric, with users and their server
 * state prepared by Servers and read back through its API. ProfilePage holds what both test
 * classes share: a LoginForm bound to the subclass's compose rule, a clipboard reader and
 * openProfile, which every test calls right after launching the activity. ProfileTest uses a plain
 * empty rule, while ProfileEditTest gives its rule a StandardTestDispatcher and settles it after
 * each test. Each test signs a user in with Servers.into before the launch and then walks the
 * screens. Several tests re-read /v1/auth/me with the session token once the scenario has closed,
 * to confirm what was saved.
 */
package im.qilin.app.auth

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.BuildConfig
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import im.qilin.app.rooms.Ui.cropPickedPhoto
import im.qilin.app.rooms.Ui.tap
import im.qilin.app.data.AuthRepository
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import im.qilin.app.rooms.Ui.settle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** My account's pages (A10–A14): 个人信息 from the drawer's header, its QR and 编辑资料. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
abstract class ProfilePage {
    abstract val compose: ComposeTestRule
    /**
     * Lazy because a base-class initializer runs before the subclass assigns its compose override,
     * so an eager LoginForm would be handed null.
     */
    protected val form by lazy { LoginForm(compose) }
    protected val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Returns the text of the first clip item, or null when no clip has been set.
     */
    protected fun clipboard() = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    /** Starts the app for [me] and opens 个人信息 from the drawer's header. */
    protected fun openProfile(me: Servers.User) {
        form.waitForDialogs()
        compose.onNodeWithContentDescription("菜单").performClick()
        // The drawer header shows the account email, and tapping it is the way into 个人信息, whose
        // title the next line waits up to fifteen seconds for.
        compose.onNodeWithText(me.email).performClick()
        compose.waitUntilExactlyOneExists(hasText("个人信息"), 15_000)
    }
}

@OptIn(ExperimentalTestApi::class)
class ProfileTest : ProfilePage() {
    /**
     * An empty rule hosts no activity of its own; each test supplies one with
     * ActivityScenario.launch and closes it with use.
     */
    @get:Rule override val compose = createEmptyComposeRule()

    @Test
    fun a10_viewAccountInfoAndCopyFields() {
        val me = Servers.into(context, "alice")
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile(me)
            compose.onNodeWithText(me.email).performClick()
            // The copy is checked both in the system clipboard and in the latest Robolectric
            // toast, so the effect and its feedback are verified together.
            assertEquals(me.email, clipboard())
            assertEquals("已复制注册邮箱", ShadowToast.getTextOfLatestToast())
            // The user id row copies too, though only the clipboard is checked for it.
            compose.onNodeWithText(me.session.userId).performClick()
            assertEquals(me.session.userId, clipboard())
        }
    }

    @Test
    fun a11_showMyQrAndCopyTheLink() {
        val me = Servers.into(context, "alice")
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile(me)
            compose.onNodeWithText("我的二维码").tap()
            // The expected link is http, then the host part of API_BASE alone (java.net.URI drops
            // any port and path), then a slash and the user id.
            val link = "http://" + java.net.URI(BuildConfig.API_BASE).host + "/" + me.session.userId
            compose.waitUntilExactlyOneExists(hasText(link), 15_000)
            // The QR image is found by its content description, which shares its wording with the
            // entry tapped above.
            compose.onNodeWithContentDescription("我的二维码").assertExists()
            compose.onNodeWithText("复制链接").tap()
            assertEquals(link, clipboard())
        }
    }

    @Test
    fun a14_changeMyAvatar() {
        val me = Servers.into(context, "alice")
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile(me)
            compose.onNodeWithContentDescription("编辑").performClick()
            // The avatar (the first click target after 返回) opens the system photo picker.
            compose.onNodeWithText("点击头像更换").assertExists()
            // This picks by position in the semantics tree, so a new clickable node placed before
            // the avatar would shift the index and open something else.
            compose.onAllNodes(hasClickAction())[1].performClick()
            compose.cropPickedPhoto()
            // Idling the main looper on every poll runs posted main-thread work, including the
            // toast, which would otherwise not be shown while waitUntil spins.
            compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == "头像已更新" }
        }
        // After the activity has closed, the server's own record supplies the avatar URL that the
        // upload produced.
        val avatar = JSONObject(Servers.api().request("GET", "/v1/auth/me", null, me.session.token).body).getString("avatar")
        // Only the raw path is requested, through the same API client and token, so the check
        // holds whatever host the stored URL names; a 200 shows the file is served.
        assertEquals(200, Servers.api().request("GET", URI(avatar).rawPath, null, me.session.token).status)
    }
}

/** Saving the profile leaves the page after work on the IO dispatcher: effects resume on the main thread (A12, A13). */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ProfileEditTest : ProfilePage() {
    @get:Rule override val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Runs the shared settle helper on the rule once each test body has returned.
     */
    @After fun settle() = compose.settle()

    @Test
    fun a12_editMyProfile() {
        val me = Servers.into(context, "alice")
        // The user id suffix keeps the custom ID distinct per user; for example, id 42 gives a
        // handle ending in L42, which is later expected back lowercased.
        val handle = "Alice.L" + me.session.userId
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile(me)
            compose.onNodeWithContentDescription("编辑").performClick()
            compose.waitUntilExactlyOneExists(hasText("编辑资料"), 15_000)
            // Text fields in order: 显示名, 自定义 ID, 个人简介 (email and number are read-only).
            form.type(0, "Alice Liddell"); form.type(1, "a!"); form.type(2, "Down the rabbit hole")
            // The ! typed into 自定义 ID is outside the allowed characters, so this save must stop on
            // the error checked next instead of leaving the page.
            compose.onNodeWithText("保存").tap()
            compose.onNodeWithText("自定义 ID 只能使用字母、数字、点、下划线和连字符。").assertExists()
            // Overwrites the rejected ID with the valid handle before the second save.
            form.type(1, handle)
            compose.onNodeWithText("生日").tap()
            // The date picker opens in calendar mode, and switching to text input lets the date be
            // typed.
            compose.onNodeWithContentDescription("Switch to text input mode").performClick()
            // The picker's date field is the last text field in the tree, after the form's own
            // fields, so onLast reaches it; the digits are entered without separators.
            compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("03141990")
            compose.onNodeWithText("确定").performClick()
            // The form's formatted birthday label appearing confirms that the picker accepted the
            // typed digits.
            compose.waitUntilExactlyOneExists(hasText("1990年3月14日"), 15_000)
            compose.onNodeWithText("保存").tap()
            // Returning to 个人信息 signals that the save finished, and the values are then read off
            // that page.
            compose.waitUntilExactlyOneExists(hasText("个人信息"), 15_000)
            compose.onNodeWithText("Alice Liddell").assertExists()
            // The handle is shown lowercased, matching the publicId checked against the server at
            // the end.
            compose.onNodeWithText(handle.lowercase()).assertExists()
            compose.onNodeWithText("Down the rabbit hole").assertExists()
            compose.onNodeWithText("1990年3月14日").assertExists()
        }
        val saved = JSONObject(Servers.api().request("GET", "/v1/auth/me", null, me.session.token).body)
        // Both fields are joined into one string so that a single assertion reports handle and
        // birthday together; the birthday comes back in year-month-day form.
        assertEquals(handle.lowercase() + " 1990-03-14", saved.getString("publicId") + " " + saved.getString("birthday"))
    }

    /** A13: an account without a bound email binds one with a password and the email's code. */
    @Test
    fun a13_bindAnEmailToAnIncompleteProfile() {
        val me = Servers.into(context, "alice")
        // The test endpoint turns the signed-in account into one without a bound email, which
        // makes the edit page show the email, password and code fields; a 200 confirms it took
        // effect.
        assertEquals(200, Servers.testCall("/v1/test/users/${me.session.userId}/incomplete", "{}"))
        // nanoTime makes the address new on every run, so binding it cannot clash with an earlier
        // binding.
        val email = "bound-${System.nanoTime()}@example.org"
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile(me)
            compose.onNodeWithContentDescription("编辑").performClick()
            // Waiting for 重复密码 tells this form apart from the plain edit form used in a12.
            compose.waitUntilExactlyOneExists(hasText("重复密码"), 15_000)
            // Text fields in order: 显示名, 注册邮箱, 密码, 重复密码, 验证码, 自定义 ID, 个人简介.
            form.type(1, email); form.type(2, Servers.PASSWORD); form.type(3, "other"); form.type(5, "alice.b" + me.session.userId)
            // The repeat password differs on purpose, so this save must fail with the mismatch
            // message.
            compose.onNodeWithText("保存").tap()
            compose.onNodeWithText("两次输入的密码不一致。").assertExists()
            form.type(3, Servers.PASSWORD)
            // Asks the app to send a code to the typed address, now that both passwords match.
            compose.onNodeWithText("发送验证码").tap()
            // Sent: the button counts down instead.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("发送验证码")).fetchSemanticsNodes().isEmpty() }
            // The mailbox: a fresh code for the same address replaces the one the app asked for.
            form.type(4, Servers.code(AuthRepository(Servers.api(), me.store), email, "bind-email"))
            compose.onNodeWithText("保存").tap()
            compose.waitUntilExactlyOneExists(hasText("个人信息"), 15_000)
        }
        val saved = JSONObject(Servers.api().request("GET", "/v1/auth/me", null, me.session.token).body)
        // Pairs the bound email with the cleared incomplete flag so that one assertion checks
        // both.
        assertEquals(email to false, saved.getString("email") to saved.getBoolean("profileIncomplete"))
    }
}
