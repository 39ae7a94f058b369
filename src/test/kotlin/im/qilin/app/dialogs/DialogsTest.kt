/*
 * Drives MainActivity end to end against the test servers. Each test starts from the account
 * Servers.into returns and sets up friends, messages or system notices through server helpers. It
 * then launches the activity and waits on Compose semantics for what the list should show. Screens
 * are found by their shown labels and content descriptions, and waits allow NET because results
 * come over the network.
 */
package im.qilin.app.dialogs

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.BuildConfig
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.FriendAddResult
import im.qilin.app.data.FriendRequestsRepository
import im.qilin.app.dialogs.Ui.NET
import im.qilin.app.dialogs.Ui.click
import im.qilin.app.dialogs.Ui.clickIcon
import im.qilin.app.dialogs.Ui.unique
import im.qilin.app.dialogs.Ui.waitText
import im.qilin.app.rooms.Ui.waitToast
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import im.qilin.app.rooms.Ui.settle
import org.junit.Rule
import org.robolectric.shadows.ShadowLooper
import org.junit.Test
import org.junit.runner.RunWith

/** The dialog list (jobs D1–D5) and shared links (O1), through MainActivity. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class DialogsTest {
    /**
     * An empty rule attaches to whatever activity each ActivityScenario launches, which lets O1
     * start MainActivity with its own intents.
     */
    @get:Rule val compose = createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())
    /**
     * settle runs after every test, once the scenario has closed.
     */
    @After fun settle() = compose.settle()
    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    /** D1: a friend's message shows in the list with its preview and unread count, which goes once it is read. */
    @Test
    fun d1FriendsMessageShowsWithUnreadCount() {
        val me = Servers.into(context)
        val name = unique("pal")
        val pal = Servers.newUser(name)
        Servers.befriend(pal, me)
        // Sent before launch, so the list shows it on start; the second message is sent while the
        // list is open, to check a live update.
        Servers.say(pal, me, "hello from pal")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitText("hello from pal")
            // hasText matches whole text here, so this finds the unread badge reading exactly 1.
            compose.waitUntilAtLeastOneExists(hasText("1"), NET)
            Servers.say(pal, me, "are you there")
            compose.waitText("are you there")
            compose.waitUntilAtLeastOneExists(hasText("2"), NET)
            compose.click(name)
            // 语音通话 is the marker these tests use for an open conversation.
            compose.waitUntilAtLeastOneExists(hasContentDescription("语音通话"), NET)
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Waiting for 你的云端存储 confirms the list is back before the badge is checked.
            compose.waitText("你的云端存储")
            // Opening the chat read both messages, so the badge of 2 must go.
            compose.waitUntilDoesNotExist(hasText("2"), NET)
        }
    }

    /** D2: tapping a row opens that conversation, its message in the timeline. */
    @Test
    fun d2RowOpensTheConversation() {
        val me = Servers.into(context)
        val name = unique("pal")
        val pal = Servers.newUser(name)
        Servers.befriend(pal, me)
        Servers.say(pal, me, "open me")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.click(name)
            compose.waitUntilAtLeastOneExists(hasContentDescription("语音通话"), NET)
            compose.waitText("open me")
            compose.waitText("消息")
        }
    }

    /** D3: the drawer shows who I am and leads to its pages. */
    @Test
    fun d3DrawerShowsMeAndOpensSettings() {
        // A unique name makes the drawer's display name distinguishable from anything else on
        // screen.
        val me = Servers.into(context, unique("me"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitText("麒麟")
            compose.clickIcon("菜单")
            compose.waitText(me.email)
            compose.waitText(me.session.displayName)
            compose.click("设置")
            compose.waitText("安全与隐私")
        }
    }

    /** D4: a system message shows in the system row and reads in its read-only thread; the row's count goes. */
    @Test
    fun d4SystemThreadReads() {
        val me = Servers.into(context)
        val body = unique("Maintenance at noon ")
        // check stops the test at once if the server refused to post the notice.
        check(Servers.testCall("/v1/test/system-message", """{"body":"$body"}""") == 200)
        // Every system message so far is unread for a new account.
        val unread = JSONObject(Servers.api().request("GET", "/v1/system", token = me.session.token).body)
            .getJSONObject("systemMessage").getInt("unread").toString()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitText(body)
            compose.waitUntilAtLeastOneExists(hasText(unread), NET)
            compose.click("系统消息")
            // The list (and its preview of the message) is gone; the thread shows the message.
            compose.waitUntilDoesNotExist(hasText("你的云端存储"), NET)
            compose.waitText(body)
            compose.waitUntilDoesNotExist(hasText("加载中…"), NET)
            // A read-only thread has no text field and no call buttons.
            check(compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty()) { "the system thread has a composer" }
            check(compose.onAllNodes(hasContentDescription("语音通话")).fetchSemanticsNodes().isEmpty()) { "the system thread has call buttons" }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitText("你的云端存储")
            // Back on the list, the system row's count has been cleared.
            compose.waitUntilDoesNotExist(hasText(unread), NET)
        }
    }

    /** D5: a friend who accepts my request while the list is open joins the list at once. */
    @Test
    fun d5NewFriendJoinsTheOpenList() {
        val me = Servers.into(context)
        val name = unique("pal")
        val pal = Servers.newUser(name)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitText("麒麟")
            // What 添加好友 does for a pending request: the REST request, then a subscription over XMPP.
            check(AccountRepository(Servers.api(), me.store).requestFriend(pal.email) is FriendAddResult.Pending)
            scenario.onActivity { a -> runBlocking { a.container.sessionRuntime.xmpp()!!.signalSubscribe(pal.session.jid).getOrThrow() } }
            // What 通过 does on the other side.
            val requests = FriendRequestsRepository(Servers.api(), pal.store)
            // The single incoming request on pal's side is accepted; a fresh XMPP session for pal
            // then confirms the friendship, which is the signal the open list reacts to.
            check(requests.accept(requests.load().incoming.single().id))
            runBlocking {
                val x = XmppSession(pal.session.jid, pal.session.xmppTicket)
                x.connect().getOrThrow()
                x.confirmFriend(me.session.jid, me.session.displayName).getOrThrow()
            }
            // The list debounces friend signals by 300 ms on the main looper, whose clock Robolectric moves only on demand.
            compose.waitUntil(NET) {
                ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
                compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    /** O1: a site link to a user opens the chat with them; a link pinned to a missing account is refused. */
    @Test
    fun o1SiteLinkOpensItsChat() {
        Servers.into(context)
        val name = unique("pal")
        val pal = Servers.newUser(name)
        // Builds an ACTION_VIEW intent with the link as its data, the form a tapped link arrives
        // in.
        fun open(link: String) = ActivityScenario.launch<MainActivity>(
            Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link)))
        // account=3 asks for a third signed-in account, but only one exists here, so the link is
        // refused with a toast.
        open(BuildConfig.API_BASE + "/" + pal.session.userId + "?account=3").use {
            compose.waitToast("此帐号尚未登录")
        }
        // Without the account parameter, the link opens pal's chat.
        open(BuildConfig.API_BASE + "/" + pal.session.userId).use {
            compose.waitUntilAtLeastOneExists(hasContentDescription("语音通话"), NET)
            compose.waitText(name)
        }
    }
}
