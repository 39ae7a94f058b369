/*
 * Shared base and tests for group jobs. GroupsPage holds the compose rule and the helpers, and
 * GroupsTest and GroupPurgeTest inherit them. app signs in and runs an optional before hook with
 * that user ahead of launching MainActivity, so anything set up there is present at the first
 * load. It then runs the test body and settles. Second parties act through repositories or their
 * own XmppSession (sayInGroup, MucProvisioner), and those sessions are disconnected by the test
 * that opened them. Server state is checked through ChatRepository after UI steps.
 */
package im.qilin.app.rooms

import androidx.compose.ui.test.ExperimentalTestApi
import im.qilin.app.data.XmppAddresses
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.BuildConfig
import im.qilin.app.MainActivity
import im.qilin.app.chat.Peer
import im.qilin.xmpp.WireExtras
import im.qilin.app.Servers
import im.qilin.app.data.ChatRepository
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.CreateResult
import im.qilin.app.ui.MucProvisioner
import im.qilin.xmpp.XmppSession
import im.qilin.app.rooms.Ui.await
import im.qilin.app.rooms.Ui.changeAvatar
import im.qilin.app.rooms.Ui.settle
import im.qilin.app.rooms.Ui.click
import im.qilin.app.rooms.Ui.clickIcon
import im.qilin.app.rooms.Ui.createRoom
import im.qilin.app.rooms.Ui.openCreate
import im.qilin.app.rooms.Ui.send
import androidx.compose.ui.test.isToggleable
import im.qilin.app.rooms.Ui.type
import im.qilin.app.rooms.Ui.tap
import im.qilin.app.rooms.Ui.field
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import im.qilin.app.rooms.Ui.waitMessage
import im.qilin.app.rooms.Ui.waitText
import im.qilin.app.rooms.Ui.waitToast
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Groups (jobs G1–G17) through MainActivity, second parties driven through the app's repositories. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = Ui.SCREEN)
abstract class GroupsPage {
    /**
     * Compose effects run on a StandardTestDispatcher, so screens change only under the rule's
     * waits.
     */
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * A getter, so each use asks ApplicationProvider afresh.
     */
    protected val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Passes the same user to before and to block, so both act as the account the app is signed in
     * as.
     */
    protected fun app(before: (Servers.User) -> Unit = {}, block: (Servers.User) -> Unit) {
        val me = Servers.into(context)
        before(me)
        ActivityScenario.launch(MainActivity::class.java).use { block(me) }
        // Settles after the activity has closed, here rather than in an @After method.
        compose.settle()
    }

    /** A display name no other account on the servers has, so a directory search finds only it. */
    protected fun unique(name: String) = name + System.nanoTime().toString(36)

    /**
     * Creates the group [name]; its chat opens and waits until it has loaded (the header counts the
     * members). A message sent or received before that is dropped from the screen when the load ends.
     */
    protected fun group(name: String) {
        compose.createRoom("新建群聊", "群名", name)
        // 位成员 comes from the header's member count, which appears once the chat has loaded.
        compose.waitText("位成员")
    }

    /**
     * Excludes the composer, so a text still being typed is never the node long-pressed.
     */
    protected fun longPress(text: String) =
        compose.onNode(hasText(text) and !hasSetTextAction()).performSemanticsAction(SemanticsActions.OnLongClick)

    /** [user] joins the group [id] and says [texts] in its room over an XMPP session of their own, which stays open. */
    protected fun sayInGroup(user: Servers.User, id: String, vararg texts: String) = runBlocking {
        // Joins through the API first, so the server counts the user as a member before the room
        // join below.
        ChatRepository(Servers.api(), user.store).joinGroup(id).getOrThrow()
        // The !! throws if the user's session has no jid or no XMPP ticket.
        val x = XmppSession(user.session.jid!!, user.session.xmppTicket!!)
        x.connect().getOrThrow()
        val room = XmppAddresses.roomJid("", id)
        // The nick is the jid's local part, so "bob@host" joins as "bob".
        x.joinMuc(room, user.session.jid!!.substringBefore("@")).getOrThrow()
        texts.forEach { x.sendGroupChat(room, it).getOrThrow() }
        // Returns the still-connected session, which the caller must disconnect.
        x
    }

    /** The top bar's back arrow, once the page before has slid away. */
    protected fun back() {
        // While a page transition runs, two 返回 arrows can exist. Waiting for exactly one makes the
        // tap reach the current page.
        compose.waitUntil(Ui.NET) { compose.onAllNodes(hasContentDescription("返回")).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasContentDescription("返回")).tap()
    }
}

@OptIn(ExperimentalTestApi::class)
class GroupsTest : GroupsPage() {

    /** G1: create a public group, which then shows on 通讯录 and on the dialogs list; a two-letter ID is refused first. */
    @Test
    fun g1CreatePublicGroup() = app {
        compose.openCreate("新建群聊")
        compose.type("群名", "Tea club")
        // "ab" is two characters, under the three-character minimum.
        compose.type("自定义 ID（可选）", "ab")
        compose.click("创建")
        compose.waitToast("自定义 ID 需要 3 到 32 位，由英文字母、数字、.、_、- 组成，并且至少有一个字母")
        // Clearing the optional ID lets the second 创建 go through with no ID.
        compose.field("自定义 ID（可选）").performTextClearance()
        compose.click("创建")
        compose.waitToast("公开群已创建，麒麟管家会进入房间")
        compose.waitText("Tea club")
        // The creation form's 群名 field is gone, so the new group's chat has replaced it.
        compose.onNodeWithText("群名").assertDoesNotExist()
        compose.waitText("位成员")
        compose.send("hello tea")
        compose.waitMessage("hello tea")
        // Back on 通讯录, then on the dialogs list, the new group is listed under its title, once.
        back()
        compose.waitText("通讯录")
        compose.waitText("Tea club")
        back()
        compose.waitText("麒麟")
        compose.waitText("Tea club")
        // One row, under the group's title, carries the message sent in it.
        compose.waitUntil(Ui.NET) { compose.onAllNodes(hasText("hello tea", substring = true)).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasText("Tea club") and hasText("hello tea", substring = true)).assertExists()
    }

    /** G3: a message sent in a group shows in its timeline and reaches the room (the server keeps its history). */
    @Test
    fun g3SendInGroup() = app { me ->
        group("Chat club")
        compose.send("hello group")
        compose.waitMessage("hello group")
        val id = Ui.dialogId(me, "Chat club")
        // Polls the server's message history for the group until the text appears in it.
        compose.waitUntil(Ui.NET) { Servers.api().request("GET", "/v1/dialogs/$id/messages", token = me.session.token).body.contains("hello group") }
    }

    /** G8: the owner renames the group and gives it a new avatar on the edit page. */
    @Test
    fun g8EditGroupInfo() = app { me ->
        compose.createRoom("新建群聊", "群名", "Old name")
        compose.click("Old name")
        compose.clickIcon("编辑")
        compose.changeAvatar()
        // The title field is matched by its set-text action and current text, which separates it
        // from the title shown elsewhere.
        compose.await(hasSetTextAction() and hasText("Old name"))
        compose.onNode(hasSetTextAction() and hasText("Old name")).performTextReplacement("New name")
        compose.click("保存")
        compose.waitToast("已保存")
        compose.waitText("New name")
        // The new title must resolve to a group whose avatar passes Ui.served.
        assertTrue(Ui.served(me, ChatRepository(Servers.api(), me.store).fetchGroupMeta(Ui.dialogId(me, "New name"))!!.avatar))
    }

    /** G13 and G14: the owner silences everyone and stops members inviting (on for a new group); the server keeps both. */
    @Test
    fun g13MuteAllAndG14MembersCanInvite() = app { me ->
        compose.createRoom("新建群聊", "群名", "Quiet club")
        val id = Ui.dialogId(me, "Quiet club")
        compose.click("Quiet club")
        compose.clickIcon("编辑")
        compose.await(hasText("全员禁言"))
        // The edit page's switches, in order: 全员禁言, 允许成员邀请.
        val switches = compose.onAllNodes(isToggleable())
        val repo = ChatRepository(Servers.api(), me.store)
        // Waits until exactly n switches are on.
        fun on(n: Int) = compose.waitUntil(Ui.NET) { compose.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().size == n }
        on(1) // the settings have loaded: members may invite
        switches[0].tap()
        // Muting everyone is seen on the server as a non-blank muteUntil.
        compose.waitUntil(Ui.NET) { repo.fetchGroupMeta(id)?.muteUntil?.isNotBlank() == true }
        // Both switches are now on.
        on(2)
        switches[1].tap()
        compose.waitUntil(Ui.NET) { repo.fetchGroupMeta(id)?.membersCanInvite == false }
        // Only the mute-all switch stays on after the invite switch is turned off, as the next
        // line checks.
        on(1)
        switches[0].assertIsOn()
    }

    /**
     * G9, G10, G11 and G12: the owner finds a member, makes them admin, mutes and removes them; the
     * notices go to the open chat, which still shows another member's live message, on the group's one row.
     */
    @Test
    fun g9MembersG10AdminG11KickG12Mute() = app { me ->
        val bob = Servers.newUser("bob")
        group("Member club")
        val id = Ui.dialogId(me, "Member club")
        runBlocking { ChatRepository(Servers.api(), bob.store).joinGroup(id).getOrThrow() }
        compose.click("Member club")
        compose.click("成员")
        // The partial query "bo" must still list bob.
        compose.type("搜索成员", "bo")
        compose.click("bob")
        compose.click("设为管理员")
        compose.waitToast("已将 bob 设为管理员")
        compose.waitText("管理员")
        compose.click("bob")
        compose.click("禁言 10 分钟")
        compose.waitToast("已禁言 bob")
        // The group member list carries no mute state, so 解除禁言 is never offered for a group (a gap of
        // the first commit: UnmuteGroupMember only knows the chatroom call).
        compose.click("bob")
        compose.click("移出")
        compose.waitToast("已将 bob 移出群聊")
        // No node shows bob once the removal has been handled.
        compose.waitUntil(Ui.NET) { compose.onAllNodes(hasText("bob")).fetchSemanticsNodes().isEmpty() }
        assertTrue(ChatRepository(Servers.api(), me.store).listMembers("group", id).members.none { it.nick == "bob" })
        back()
        back()
        // A third user with a unique name joins and speaks live over their own session.
        val x = sayInGroup(Servers.newUser(unique("cat")), id, "still here")
        compose.waitMessage("still here")
        back()
        compose.waitText("通讯录")
        back()
        compose.waitText("麒麟")
        // The dialogs list shows the live message on exactly one row.
        compose.waitUntil(Ui.NET) { compose.onAllNodes(hasText("still here", substring = true)).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasText("Member club") and hasText("still here", substring = true)).tap()
        compose.waitMessage("still here")
        // Closes the session that sayInGroup left open.
        x.disconnect()
    }

    /** G17: the owner dissolves the group and is back on the dialogs list. */
    @Test
    fun g17Dissolve() = app {
        compose.createRoom("新建群聊", "群名", "Short club")
        compose.click("Short club")
        compose.click("解散群聊")
        compose.click("确定")
        // The toast quotes the dissolved group's title.
        compose.waitToast("已解散「Short club」")
        compose.waitText("麒麟")
    }

    /** G15: the owner pins a message (notifying members) and unpins it. */
    @Test
    fun g15PinAndUnpin() = app { me ->
        group("Pin club")
        compose.send("pin me")
        compose.waitMessage("pin me")
        longPress("pin me")
        compose.click("置顶")
        compose.click("通知所有成员")
        // The confirm button says 置顶; the 置顶消息 banner is excluded so it is not matched.
        compose.onNode(hasText("置顶") and !hasText("置顶消息")).tap()
        compose.waitText("置顶消息")
        val repo = ChatRepository(Servers.api(), me.store)
        val id = Ui.dialogId(me, "Pin club")
        // The server's pin preview must equal the pinned text.
        assertEquals("pin me", runBlocking { repo.fetchGroupPin(id) }.preview)
        compose.click("取消置顶")
        // After 取消置顶, the server's pin preview must become blank.
        compose.waitUntil(Ui.NET) { runBlocking { repo.fetchGroupPin(id) }.preview.isBlank() }
    }

    /** G2 and G7: a found public group is previewed, joined, written in and left. */
    @Test
    fun g2JoinPublicGroupG7Leave() {
        val bob = Servers.newUser("bob")
        // Bob's own XMPP session, with resource "bob", creates the group before the app starts.
        val x = XmppSession(bob.session.jid!!, bob.session.xmppTicket!!, resource = "bob")
        val made = runBlocking {
            x.connect().getOrThrow()
            MucProvisioner.createRoom(x, AccountRepository(Servers.api(), bob.store), bob.session.jid!!, "Open club", "public", "", "", true)
        } as CreateResult.Ok
        // Bob's session closes before the app launches, so his client is offline during the test.
        x.disconnect()
        app {
            compose.waitText("麒麟")
            compose.clickIcon("搜索")
            compose.await(hasText("搜索会话、用户、群聊、频道"))
            compose.field("搜索会话、用户、群聊、频道").performTextInput("Open club")
            compose.click("群聊")
            compose.click("Open club")
            compose.click("加入群组")
            compose.send("hi all")
            compose.waitMessage("hi all")
            // Clicking the group's title in the chat opens its info page, which offers 退出群聊.
            compose.click("Open club")
            compose.click("退出群聊")
            compose.click("确定")
            compose.waitToast("已退出「Open club」")
            // Bob's member list for the group must hold no member nicknamed "me".
            assertTrue(ChatRepository(Servers.api(), bob.store).listMembers("group", made.dialog.id).members.none { it.nick == "me" })
        }
    }

    /** G4: the owner of a public group ticks a friend in the picker and invites them; inviting nobody is refused first. */
    @Test
    fun g4InviteFriends() = app { me ->
        val name = unique("ann")
        // The befriended account must appear in the invite picker by its unique name.
        Servers.befriend(Servers.newUser(name), me)
        compose.createRoom("新建群聊", "群名", "Friends club")
        compose.click("Friends club")
        compose.click("成员")
        compose.click("邀请成员")
        compose.waitText(name)
        // The button's label counts the ticked friends, so (0) means none is ticked and the invite
        // is refused.
        compose.click("邀请 (0)")
        compose.waitToast("请选择好友")
        compose.click(name)
        compose.click("邀请 (1)")
        compose.waitToast("已邀请 1 位好友")
        compose.waitText("搜索成员")
        // After inviting, the member list opens again and shows the invited friend.
        compose.waitText(name)
    }

    /** G5: the owner of a private group finds a user and sends them an invite card; an unknown name finds nobody first. */
    @Test
    fun g5PrivateInvite() {
        val name = unique("cat")
        Peer(Servers.newUser(name), context).use { cat ->
            app {
                compose.createRoom("新建群聊", "群名", "Secret club", private = true)
                compose.click("Secret club")
                compose.click("成员")
                compose.click("邀请成员")
                compose.await(hasSetTextAction())
                // The name "nobody" plus the unique name matches no user, which leads to the
                // not-found text.
                compose.onNode(hasSetTextAction()).performTextInput("nobody$name")
                compose.waitText("没有找到这个用户")
                compose.onNode(hasSetTextAction()).performTextReplacement(name)
                compose.click("发送邀请")
                compose.waitToast("已向 $name 发送邀请")
                // The peer's shown messages are no longer empty, so the invite card reached cat.
                compose.waitUntil(Ui.NET) { cat.shown().isNotEmpty() }
            }
        }
    }

    /** G6: an invite card to a private group, received in a private chat, is tapped and the group opens. */
    @Test
    fun g6AcceptInviteCard() {
        val name = unique("dan")
        val dan = Servers.newUser(name)
        // Filled in by the before hook with the new group's id, and read by the test body.
        var group = ""
        val x = XmppSession(dan.session.jid!!, dan.session.xmppTicket!!) // open until the card has arrived
        app(before = { me ->
            runBlocking {
                x.connect().getOrThrow()
                group = (MucProvisioner.createRoom(x, AccountRepository(Servers.api(), dan.store), dan.session.jid!!,
                    "Hidden club", "private", "", "", true) as CreateResult.Ok).dialog.id
                val card = ChatRepository(Servers.api(), dan.store)
                    .createPrivateInvite("group", group, me.session.jid!!, BuildConfig.API_BASE).getOrThrow().card!!
                // The card travels as a chat message whose body is the card's URL, with the card's
                // link attributes as wire extras.
                x.sendChat(me.session.jid!!, card.url, WireExtras(link = card.wireAttrs())).getOrThrow()
            }
        }) {
            compose.click(name)
            compose.click("Hidden club")
            // The test continues once no node contains "/gi/", which means the chat holding the
            // card is no longer shown.
            compose.waitUntil(Ui.NET) { compose.onAllNodes(hasText("/gi/", substring = true)).fetchSemanticsNodes().isEmpty() }
            compose.waitText("Hidden club")
            // The group now has two members: dan, who made it, and the account signed in to the
            // app.
            assertEquals(2, ChatRepository(Servers.api(), dan.store).listMembers("group", group).members.size)
        }
        x.disconnect()
    }
}

/** G16: a member talks live in the room while the owner deletes and purges their messages. */
@OptIn(ExperimentalTestApi::class)
class GroupPurgeTest : GroupsPage() {
    /**
     * G16: the owner deletes a member's message for everyone, then purges all of that member's
     * messages; they are gone once the chat loads again (the open chat keeps showing them).
     */
    @Test
    fun g16DeleteForAllAndPurgeSender() = app { me ->
        val bob = Servers.newUser(unique("bob"))
        group("Loud club")
        val id = Ui.dialogId(me, "Loud club")
        compose.send("welcome all") // the owner's session is in the room once this went out
        compose.waitUntil(Ui.NET) { Servers.api().request("GET", "/v1/dialogs/$id/messages", token = me.session.token).body.contains("welcome") }
        // Bob joins and posts three messages over his own session, which stays open until the end.
        val x = sayInGroup(bob, id, "spam one", "spam two", "spam three")
        compose.waitMessage("spam three")
        longPress("spam one")
        compose.click("删除")
        // Confirming in this dialog deletes the message for everyone, not only for the owner.
        compose.waitText("确定为所有人删除这条消息？")
        compose.click("删除")
        compose.waitUntil(Ui.NET) { compose.onAllNodes(hasText("spam one")).fetchSemanticsNodes().isEmpty() }
        longPress("spam two")
        compose.click("删除")
        // The purge option names bob by his jid's local part.
        compose.click("删除 ${bob.session.jid!!.substringBefore("@")} 的全部消息")
        compose.click("删除")
        compose.click("Loud club") // the info page, and back: the chat loads again
        compose.await(hasText("群聊信息"))
        back()
        // After reloading, the chat shows 消息已删除 in place of bob's deleted message.
        compose.waitText("消息已删除")
        // No text containing "spam" remains after the reload, so the purge removed spam two and
        // spam three too.
        compose.waitUntil(Ui.NET) { compose.onAllNodes(hasText("spam", substring = true)).fetchSemanticsNodes().isEmpty() }
        // Closes the session that sayInGroup left open.
        x.disconnect()
    }
}
