package im.qilin.app.auth

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.BuildConfig
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** My account's pages (A10, A11, A14): 个人信息 from the drawer's header, its QR and 编辑资料. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ProfileTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val form = LoginForm(compose)
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun clipboard() = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    /** Starts the app for [me] and opens 个人信息 from the drawer's header. */
    private fun openProfile(me: Servers.User) {
        form.waitForDialogs()
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.onNodeWithText(me.email).performClick()
        compose.waitUntilExactlyOneExists(hasText("个人信息"), 15_000)
    }

    @Test
    fun a10_viewAccountInfoAndCopyFields() {
        val me = Servers.into(context, "alice")
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile(me)
            compose.onNodeWithText(me.email).performClick()
            assertEquals(me.email, clipboard())
            assertEquals("已复制注册邮箱", ShadowToast.getTextOfLatestToast())
            compose.onNodeWithText(me.session.userId).performClick()
            assertEquals(me.session.userId, clipboard())
        }
    }

    @Test
    fun a11_showMyQrAndCopyTheLink() {
        val me = Servers.into(context, "alice")
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile(me)
            compose.onNodeWithText("我的二维码").performScrollTo().performClick()
            val link = "http://" + java.net.URI(BuildConfig.API_BASE).host + "/" + me.session.userId
            compose.waitUntilExactlyOneExists(hasText(link), 15_000)
            compose.onNodeWithContentDescription("我的二维码").assertExists()
            compose.onNodeWithText("复制链接").performScrollTo().performClick()
            assertEquals(link, clipboard())
        }
    }

    @Test
    fun a14_changeMyAvatar() {
        val me = Servers.into(context, "alice")
        val picked = Uri.parse("content://media/picker/0/images/1")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openProfile(me)
            compose.onNodeWithContentDescription("编辑").performClick()
            // The avatar (the first click target after 返回) opens the system photo picker, which
            // answers with a content Uri the app reads through its resolver.
            compose.onNodeWithText("点击头像更换").assertExists()
            compose.onAllNodes(hasClickAction())[1].performClick()
            scenario.onActivity { a ->
                shadowOf(a.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(png) }
                val request = shadowOf(a).nextStartedActivityForResult
                shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
            }
            compose.waitUntilExactlyOneExists(hasText("裁剪头像"), 15_000)
            compose.waitUntil(15_000) { runCatching { compose.onNodeWithText("完成").assertIsEnabled() }.isSuccess }
            compose.onNodeWithText("完成").performClick()
            compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == "头像已更新" }
        }
        val avatar = JSONObject(Servers.api().request("GET", "/v1/auth/me", null, me.session.token).body).getString("avatar")
        assertEquals(200, Servers.api().request("GET", URI(avatar).rawPath, null, me.session.token).status)
    }
}
