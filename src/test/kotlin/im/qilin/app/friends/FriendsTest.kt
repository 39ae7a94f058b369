/*
 * Drives the friend screens through MainActivity. The account under test is the signed-in one,
 * while the other side is a fresh user acted on through the same repositories the app uses. That
 * way each test can check both the screen and the server state behind it. fromDrawer opens pages
 * from the side menu, and settle runs after every test.
 */
package im.qilin.app.friends

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.FriendAddResult
import im.qilin.app.data.FriendRequestsRepository
import im.qilin.app.dialogs.Ui.NET
import im.qilin.app.dialogs.Ui.click
import im.qilin.app.dialogs.Ui.clickIcon
import im.qilin.app.dialogs.Ui.typeSearch
import im.qilin.app.dialogs.Ui.unique
import im.qilin.app.dialogs.Ui.waitText
import im.qilin.app.rooms.Ui.waitToast
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import im.qilin.app.rooms.Ui.settle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Friends (F1–F6) through MainActivity; the other side is an account driven through the app's repositories. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class FriendsTest {
    @get:Rule val compose = createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())
    @After fun settle() = compose.settle()
    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * The title is awaited first so the menu icon exists before it is tapped.
     */
    private fun fromDrawer(entry: String) {
        compose.waitText("麒麟")
        compose.clickIcon("菜单")
        compose.click(entry)
    }

    /** F1: find a user by name and swipe to ask them; only spaces search nothing. */
    @Test
    fun f1FindUserAndAsk() {
        Servers.into(context)
        val name = unique("pal")
        val pal = Servers.newUser(name)
        ActivityScenario.launch(MainActivity::class.java).use {
            fromDrawer("添加好友")
            // Spaces alone leave the search idle and show its hint.
            compose.typeSearch("   ")
            compose.waitText("输入麒麟号、自定义 ID、邮箱或用户名")
            compose.typeSearch(name)
            compose.waitUntilAtLeastOneExists(hasText(name), NET)
            // The last match is the result row, since the field above also shows the name. Swiping
            // right by 250 px from its left edge sends the request.
            compose.onAllNodesWithText(name).onLast().performTouchInput { swipeRight(startX = left, endX = left + 250f) }
            compose.waitToast("已添加 $name")
        }
        // After the activity closes, pal must have exactly one incoming request on the server.
        assertEquals(1, FriendRequestsRepository(Servers.api(), pal.store).load().incoming.size)
    }

    /** F2: the request booth leads to incoming requests; one is accepted, one rejected. */
    @Test
    fun f2AcceptAndRejectIncoming() {
        val me = Servers.into(context)
        val (a, b) = unique("ann") to unique("bob")
        // a asks first and b second, so b's request is the newest.
        AccountRepository(Servers.api(), Servers.newUser(a).store).requestFriend(me.email)
        AccountRepository(Servers.api(), Servers.newUser(b).store).requestFriend(me.email)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The friend-requests row previews the two pending requests.
            compose.waitText("2 条待处理")
            compose.click("好友申请")
            compose.waitText(a)
            // The newest request is listed first.
            compose.click("通过")
            compose.waitToast("已通过 $b 的好友申请")
            compose.click("拒绝")
            compose.waitToast("已拒绝 $a")
            // With both requests handled, the empty state shows.
            compose.waitText("暂无待处理申请")
        }
    }

    /** F3: my own pending request waits under 待对方验证的申请. */
    @Test
    fun f3SeeOutgoing() {
        val me = Servers.into(context)
        val name = unique("pal")
        val pal = Servers.newUser(name)
        // The request is made before launch, so the page lists it on opening.
        assertTrue(AccountRepository(Servers.api(), me.store).requestFriend(pal.email) is FriendAddResult.Pending)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.click("好友申请")
            compose.waitText(name)
            compose.waitText("等待对方验证")
        }
    }

    /** F4: contacts list my friend and open their chat. */
    @Test
    fun f4ContactsOpenAFriend() {
        val me = Servers.into(context)
        val name = unique("pal")
        Servers.befriend(Servers.newUser(name), me)
        ActivityScenario.launch(MainActivity::class.java).use {
            fromDrawer("联系人")
            compose.waitText("通讯录")
            // Lets the contacts list finish composing before its row is clicked.
            compose.waitForIdle()
            compose.click(name)
            compose.waitUntilAtLeastOneExists(hasContentDescription("语音通话"), NET)
        }
    }

    /** F5: turning on auto-accept makes the next request a friendship at once. */
    @Test
    fun f5AutoAccept() {
        val me = Servers.into(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            fromDrawer("设置")
            compose.click("安全与隐私")
            compose.waitText("自动通过好友申请")
            // Waits until the switch reports enabled before tapping it.
            compose.waitUntil(NET) { runCatching { compose.onNode(isToggleable()).assertIsEnabled() }.isSuccess }
            compose.onNode(isToggleable()).performClick()
            // The server-side preference confirms the toggle was saved before the activity closes.
            compose.waitUntil(NET) { AccountRepository(Servers.api(), me.store).prefs()?.autoAcceptFriends == true }
        }
        val pal = Servers.newUser(unique("pal"))
        // With auto-accept on, a new user's request is Accepted at once instead of Pending.
        assertTrue(AccountRepository(Servers.api(), pal.store).requestFriend(me.email) is FriendAddResult.Accepted)
    }

    /** F6: a blocked user is listed in the blacklist and can be taken off it. */
    @Test
    fun f6Unblock() {
        Servers.into(context)
        val name = unique("pal")
        val pal = Servers.newUser(name)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { a ->
                runBlocking { a.container.chatRepository().setBlocked(pal.session.jid, pal.session.jid, name, true).getOrThrow() }
            }
            fromDrawer("设置")
            compose.click("安全与隐私")
            compose.click("黑名单")
            compose.click(name)
            compose.click("移出黑名单")
            compose.waitToast("已移出黑名单")
            // After the unblock, no node shows the name.
            compose.onAllNodesWithText(name).assertCountEquals(0)
        }
    }
}
