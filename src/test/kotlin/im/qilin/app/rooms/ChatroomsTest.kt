/*
 * Walks the chatroom jobs through MainActivity while reading the server directly. rooms() fetches
 * the raw JSON room list with a user's token, so each test can set what the server holds beside
 * what the app shows. newRoom creates rooms for any account through AccountRepository without the
 * UI. Every test asserts both sides: the server has the room (one entry), while the app's screens
 * or repositories give an error toast, a not-found text or an empty list.
 */
package im.qilin.app.rooms

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.BuildConfig
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DialogRepository
import im.qilin.app.data.SearchRepository
import im.qilin.app.rooms.Ui.await
import im.qilin.app.rooms.Ui.click
import im.qilin.app.rooms.Ui.clickIcon
import im.qilin.app.rooms.Ui.field
import im.qilin.app.rooms.Ui.openCreate
import im.qilin.app.rooms.Ui.type
import im.qilin.app.rooms.Ui.waitText
import im.qilin.app.rooms.Ui.waitToast
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import im.qilin.app.rooms.Ui.settle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Chatrooms (jobs R1–R7). ChatroomWire's room-id and handle patterns and the id/jid keys of its parse are
 * literals left empty in the first commit, so no room answer parses and no room jid passes: each test runs
 * its job up to that step. No chatroom page can be reached, so R4 (post), R5 (moderate) and R6 (edit) stop
 * where R3 does.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = Ui.SCREEN)
class ChatroomsTest {
    /**
     * Compose effects run on a StandardTestDispatcher, so screens change only under the rule's
     * waits.
     */
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    @After fun settle() = compose.settle()
    /**
     * Read once per test instance; the tests use it to sign in and to build the link intent.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The rooms the server answers [user] for [query]. */
    private fun rooms(user: Servers.User, query: String) =
        JSONObject(Servers.api().request("GET", query, token = user.session.token).body).getJSONArray("rooms")

    /**
     * The creation result is returned, but every caller here ignores it and checks the server
     * through rooms() instead.
     */
    private fun newRoom(user: Servers.User, title: String) =
        AccountRepository(Servers.api(), user.store).createChatroom(title, "", "", "")

    /** R1: an 81-character name is refused before any request; a valid one is made on the server. */
    @Test
    fun r1CreateChatroom() {
        val me = Servers.into(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openCreate("新建聊天室")
            // The name is "x" repeated 81 times.
            compose.type("聊天室名", "x".repeat(81))
            compose.click("创建")
            compose.waitToast("请检查聊天室名称、自定义 ID、主题和简介")
            // The server holds no room after the refusal, so the check happened in the app before
            // any request.
            assertEquals(0, rooms(me, "/v1/chatrooms?mine=1&limit=100").length())
            compose.field("聊天室名").performTextReplacement("Lobby")
            // Same form, now with a valid name, so only the name changed between the two attempts.
            compose.click("创建")
            // The server made the room; reading its answer stops at ChatroomWire.parse (empty id/jid keys).
            compose.waitToast("聊天室资料无效")
            // Exactly one room exists after both attempts, made by the second one.
            assertEquals(1, rooms(me, "/v1/chatrooms?mine=1&limit=100").length())
        }
    }

    /** R2: the 聊天室 search tab shows no row although the server finds the room: the rows stop at ChatroomWire.parse. */
    @Test
    fun r2FindChatroom() {
        // The nanoTime suffix keeps the title unique across rooms already on the server.
        val title = "Garden ${System.nanoTime()}"
        newRoom(Servers.newUser("bob"), title)
        val me = Servers.into(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitText("麒麟")
            compose.clickIcon("搜索")
            compose.await(hasText("搜索会话、用户、群聊、频道"))
            compose.field("搜索会话、用户、群聊、频道").performTextInput(title)
            compose.click("聊天室")
            // The 聊天室 tab settles on its not-found text although the room exists.
            compose.waitText("没有找到相关结果")
            // The query string is built by hand, so spaces are encoded as %20. The server's search
            // by the same title must return exactly one room.
            assertEquals(1, rooms(me, "/v1/chatrooms?q=${title.replace(" ", "%20")}&limit=21&offset=0").length())
            // The repository's search for page 0 must return a page with no rows. page!! fails the
            // test if it returns null.
            val page = runBlocking { SearchRepository(Servers.api(), me.store, DialogRepository(Servers.api(), me.store)).searchChatrooms(title, 0) }
            assertTrue(page!!.rows.isEmpty())
        }
    }

    /** R3: a room's link is resolved by the server, but entering stops at ChatroomWire.parse: 链接不可访问. */
    @Test
    fun r3EnterByLink() {
        val bob = Servers.newUser("bob")
        newRoom(bob, "Tea room")
        // Bob has exactly one room, so the first entry's numId is the one just created.
        val numId = rooms(bob, "/v1/chatrooms?mine=1&limit=100").getJSONObject(0).getString("numId")
        Servers.into(context)
        // An explicit ACTION_VIEW intent aimed at MainActivity, with API_BASE followed by the
        // numId as its data, launched as if a link had been opened.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("${BuildConfig.API_BASE}/$numId"), context, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            compose.waitToast("链接不可访问")
        }
    }

    /** R7: the contacts page lists none of my rooms: the owned-rooms list stops at ChatroomWire.parse. */
    @Test
    fun r7OwnedRooms() {
        val me = Servers.into(context)
        newRoom(me, "My lobby")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitText("系统消息")
            compose.clickIcon("菜单")
            // The menu drawer slides in, and 联系人 has a negative left bound until the drawer is on
            // screen.
            compose.waitUntil(Ui.NET) { compose.onNodeWithText("联系人").fetchSemanticsNode().boundsInRoot.left >= 0f }
            // Clicked through its semantics action rather than a touch, once its position is
            // settled.
            compose.onNodeWithText("联系人").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitText("暂无好友、群聊或频道")
            compose.onNode(hasText("My lobby")).assertDoesNotExist()
            // The server still lists my room, while the repository's owned list below is empty.
            assertEquals(1, rooms(me, "/v1/chatrooms?mine=1&limit=100").length())
            assertTrue(AccountRepository(Servers.api(), me.store).ownedChatrooms().isEmpty())
        }
    }
}
