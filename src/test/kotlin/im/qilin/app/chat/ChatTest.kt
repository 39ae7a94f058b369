/*
 * Drives the 1:1 chat screen through MainActivity, with server-side state prepared through
 * Servers. The friend is a Peer that keeps its own XMPP session, records what it receives, and can
 * send messages and chat states. Most tests call friendSaid to sign me in and prepare a befriended
 * Peer, wrap an ActivityScenario in that Peer's use block, open the chat with openChat, and then
 * work the long-press and overflow menus through the small helpers. Results are checked on the
 * screen, in the Peer's received items, or in server state fetched through repositories.
 * ChatLeaveTest stands apart because its rule needs a StandardTestDispatcher.
 */
package im.qilin.app.chat

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import im.qilin.app.crypto.QilinOmemo
import im.qilin.app.data.FriendRequestsRepository
import im.qilin.app.dialogs.Ui.unique
import im.qilin.app.rooms.Ui.NET
import im.qilin.app.rooms.Ui.await
import im.qilin.app.rooms.Ui.click
import im.qilin.app.rooms.Ui.clickIcon
import im.qilin.app.rooms.Ui.send
import im.qilin.app.rooms.Ui.waitMessage
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowToast
import org.junit.After
import im.qilin.app.rooms.Ui.settle
import im.qilin.app.rooms.Ui.waitShownToast
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The 1:1 chat (jobs C1–C23) through MainActivity, with a friend on their own XMPP session.
 * The app's encrypted envelope names its fields with literals left empty in the first commit, so
 * neither side can open the other's envelope: the peer sees [QilinOmemo.UNDECRYPTABLE].
 * Toasts the chat raises after network work don't reach ShadowToast here, so those jobs assert
 * what the screen or the server shows instead.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A new name per test instance; JUnit creates one instance per test, so friends never clash
     * across tests.
     */
    private val name = unique("pal")

    /** Me logged into the app and a friend who has already said [first]. */
    private fun friendSaid(vararg first: String): Pair<Servers.User, Peer> {
        val me = Servers.into(context)
        // The Peer is created before the app launches, and callers must close it, which every test
        // does with use.
        val pal = Peer(Servers.newUser(name), context)
        Servers.befriend(pal.user, me)
        // These messages go out before the activity launches, so they already form history when
        // the chat opens.
        first.forEach { pal.say(me, it) }
        return me to pal
    }

    /** From the dialog list into the friend's chat. */
    private fun openChat() {
        // Tapping the friend's name in the dialog list opens the chat.
        click(name)
        // The voice-call icon sits in the chat's top bar, so its appearance shows the chat is
        // open.
        compose.await(hasContentDescription("语音通话"))
    }

    private fun click(text: String) = compose.click(text)

    private fun longPress(text: String) {
        compose.waitMessage(text)
        // Text fields are excluded so that a composer holding the same words is never
        // long-pressed, and onFirst takes the earliest match when the text appears twice, as it
        // does with a quoted reply.
        compose.onAllNodes(hasText(text) and !hasSetTextAction()).onFirst().performTouchInput { longClick() }
    }

    private fun toast(text: String) = compose.waitShownToast(text)

    /**
     * onNode requires exactly one match, so this helper works only while the composer is the
     * screen's sole text field; the search test reaches its field with onFirst instead.
     */
    private fun composer() = compose.onNode(hasSetTextAction())

    /** C1: the friend's earlier messages show on opening, and the friend is told they were read. */
    @Test
    fun c1OpenAndReadHistory() {
        val (_, pal) = friendSaid("first line", "second line")
        pal.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                compose.waitMessage("first line")
                compose.waitMessage("second line")
                // The 今天 label must appear together with today's history.
                compose.await(hasText("今天"))
                // The Peer's recorded receipts must include a displayed one, sent after the app
                // showed the history.
                compose.waitUntil(NET) { pal.receipts.any { it.kind == "displayed" } }
            }
        }
    }

    /** C2: a text reaches the friend as an envelope the friend can't open; only spaces offer no send. */
    @Test
    fun c2SendText() {
        val (_, pal) = friendSaid("hi")
        pal.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                compose.await(hasSetTextAction())
                // Spaces alone must not bring up the send button, which is checked once the
                // composer has settled.
                composer().performTextInput("   ")
                compose.waitForIdle()
                assertEquals(0, compose.onAllNodes(hasContentDescription("发送")).fetchSemanticsNodes().size)
                // Cleared so that the sent text does not begin with the spaces.
                composer().performTextClearance()
                compose.send("hello peer")
                compose.waitMessage("hello peer")
                // Waits first for anything to reach the friend, then asserts it is exactly one
                // unreadable item.
                compose.waitUntil(NET) { pal.shown().isNotEmpty() }
                assertEquals(listOf(QilinOmemo.UNDECRYPTABLE), pal.shown())
            }
        }
    }

    /** C3: replying quotes the friend's message above my answer. */
    @Test
    fun c3Reply() {
        val (_, pal) = friendSaid("question?")
        pal.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                longPress("question?")
                click("回复")
                compose.await(hasText("回复 $name"))
                compose.send("answer")
                compose.waitMessage("answer")
                // Two nodes carry the friend's text: their own bubble and the quote above my
                // answer.
                compose.waitUntil(NET) { compose.onAllNodes(hasText("question?")).fetchSemanticsNodes().size == 2 }
            }
        }
    }

    /** C4: my message edited reads the new text, marked 已编辑; an emptied edit is refused. */
    @Test
    fun c4EditMine() {
        val (_, pal) = friendSaid("hi")
        pal.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                // A misspelt text is sent so that the edit visibly changes it.
                compose.send("tpyo")
                longPress("tpyo")
                click("编辑")
                compose.await(hasText("编辑消息"))
                // The composer holds the old text for editing; once cleared and sent empty, it
                // must be refused with a toast.
                composer().performTextClearance()
                compose.clickIcon("发送")
                toast("不能发送空消息")
                composer().performTextInput("typo fixed")
                compose.clickIcon("发送")
                compose.waitMessage("typo fixed")
                compose.await(hasText("已编辑"))
            }
        }
    }

    /** C5: my message deleted for both vanishes; the friend's own message offers no 删除. */
    @Test
    fun c5DeleteForBoth() {
        val (_, pal) = friendSaid("theirs")
        pal.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                compose.send("oops")
                longPress("oops")
                // 删除 is tapped twice: first the menu entry, then, after ticking the option to
                // delete for the friend too, the dialog's confirm button.
                click("删除")
                click("同时为${name}删除")
                click("删除")
                compose.waitUntil(NET) { compose.onAllNodes(hasText("oops")).fetchSemanticsNodes().isEmpty() }
                longPress("theirs")
                // 回复 showing means the menu for the friend's message is open, so the zero count of
                // 删除 that follows is meaningful.
                compose.await(hasText("回复"))
                assertEquals(0, compose.onAllNodes(hasText("删除")).fetchSemanticsNodes().size)
            }
        }
    }

    /** C6: copying the friend's message puts its text on the clipboard. */
    @Test
    fun c6Copy() {
        // Only the Peer is needed here, so it is taken from the pair and closed by use.
        friendSaid("copy me").second.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                longPress("copy me")
                click("复制")
                toast("已复制")
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // primaryClip!! makes an empty clipboard fail the test with an exception.
                assertEquals("copy me", cm.primaryClip!!.getItemAt(0).text.toString())
            }
        }
    }

    /**
     * Reads the app's own friend relation for jid; onActivity runs the block on the main thread
     * before returning, so r is set by then, or stays null if the repository returns null.
     */
    private fun relation(s: ActivityScenario<MainActivity>, jid: String): Boolean? {
        var r: Boolean? = null
        s.onActivity { a -> r = a.container.chatRepository().friendRelation(jid) }
        return r
    }

    /** Chat menu → [item], once the friend entries show that the history and relation have loaded. */
    private fun menu(item: String) {
        compose.clickIcon("更多")
        // Either label will do, since which one shows depends on whether the two users are
        // friends.
        compose.await(hasText("删除好友") or hasText("添加好友"))
        click(item)
    }

    /** C7: selecting counts the picked messages; a tap on another adds it. */
    @Test
    fun c7MultiSelect() {
        friendSaid("one", "two").second.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                longPress("one")
                click("选择")
                compose.await(hasText("已选择 1 条"))
                click("two")
                compose.await(hasText("已选择 2 条"))
                // A second tap on the same message deselects it, taking the count back from 2 to
                // 1.
                click("two")
                compose.await(hasText("已选择 1 条"))
            }
        }
    }

    /** C8: a message forwarded to another friend's chat is sent there. */
    @Test
    fun c8Forward() {
        val (me, pal) = friendSaid("pass it on")
        val bobName = unique("bob")
        // A second friend with their own Peer, to receive the forward.
        val bob = Peer(Servers.newUser(bobName), context)
        Servers.befriend(bob.user, me)
        // Bob's message gives him a conversation, so he can be picked in the forward list.
        bob.say(me, "hi from bob")
        // Both Peers are closed once the scenario ends, bob first and then the first friend.
        pal.use { bob.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                longPress("pass it on")
                click("转发")
                compose.await(hasText("转发 1 条消息"))
                click(bobName)
                click("发送")
                // Bob must receive exactly one item, the unreadable envelope.
                compose.waitUntil(NET) { bob.shown() == listOf(QilinOmemo.UNDECRYPTABLE) }
            }
        } }
    }

    /** C9: a text to a friend without an encryption device fails; once they have one, 重新发送 delivers it. */
    @Test
    fun c9RetryFailed() {
        val me = Servers.into(context)
        // The friend has no Peer yet, so no encryption device exists for them when the app sends.
        val palUser = Servers.newUser(name)
        Servers.befriend(palUser, me)
        Servers.say(palUser, me, "no keys yet")
        ActivityScenario.launch(MainActivity::class.java).use {
            openChat()
            compose.send("are you there")
            // A ! mark on the message shows the failed send.
            compose.await(hasText("!"))
            // Creating the Peer here gives the friend a device before the retry.
            Peer(palUser, context).use { pal ->
                click("!")
                click("重新发送")
                compose.waitUntil(NET) { pal.shown() == listOf(QilinOmemo.UNDECRYPTABLE) }
                // The ! mark clears once the resent message has been delivered.
                compose.waitUntil(NET) { compose.onAllNodes(hasText("!")).fetchSemanticsNodes().isEmpty() }
            }
        }
    }

    /** C10: searching the chat lists the matching message; an unmatched word finds nothing. */
    @Test
    fun c10Search() {
        friendSaid("apples and pears", "plums").second.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                menu("搜索")
                compose.await(hasSetTextAction())
                // The search screen has several text fields, so the first one, the query field, is
                // used instead of composer().
                compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("kiwi")
                compose.await(hasText("没有找到相关消息"))
                compose.onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
                compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("pear")
                // At least two nodes must match: the message in the timeline plus its search
                // result, each containing pear within the longer text.
                compose.waitUntil(NET) { compose.onAllNodes(hasText("apples and pears", substring = true)).fetchSemanticsNodes().size >= 2 }
            }
        }
    }

    /** C11: reporting the friend's message with a reason is accepted by the server. */
    @Test
    fun c11Report() {
        friendSaid("spam spam").second.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                longPress("spam spam")
                click("举报")
                compose.await(hasText("举报消息"))
                click("提交")
                // The dialog closing is the sign that the report was accepted.
                compose.waitUntil(NET) { compose.onAllNodes(hasText("举报消息")).fetchSemanticsNodes().isEmpty() }
            }
        }
    }

    /** C12: blocking locks the composer; unblocking opens it again. */
    @Test
    fun c12BlockUnblock() {
        friendSaid("hey").second.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                menu("屏蔽")
                compose.await(hasText("屏蔽对方"))
                // Confirms in the dialog whose 屏蔽对方 title was awaited above.
                click("屏蔽")
                // Blocking shows this notice in the chat.
                compose.await(hasText("你已屏蔽对方"))
                menu("解除屏蔽")
                compose.await(hasText("解除后对方可以再给你发消息。"))
                // Several nodes read 解除屏蔽, so the last one, the dialog's button, is clicked
                // through its semantics action.
                compose.onAllNodes(hasText("解除屏蔽")).onLast().performSemanticsAction(SemanticsActions.OnClick)
                // A text field returning shows that the composer is open again.
                compose.await(hasSetTextAction())
            }
        }
    }

    /** C13: a stranger who wrote to me gets a friend request from the chat. */
    @Test
    fun c13FriendRequestFromChat() {
        val me = Servers.into(context)
        // The stranger writes to me without being befriended, so the chat menu offers 添加好友.
        val stranger = Servers.newUser(name)
        Servers.say(stranger, me, "hello stranger")
        ActivityScenario.launch(MainActivity::class.java).use {
            openChat()
            menu("添加好友")
            click("发送")
            // Checked on the server through the stranger's own store, which must hold exactly one
            // incoming request.
            compose.waitUntil(NET) { FriendRequestsRepository(Servers.api(), stranger.store).load().incoming.size == 1 }
        }
    }

    /** C14: removing the friend from the chat ends the friendship on the server. */
    @Test
    fun c14RemoveFriend() {
        val (_, pal) = friendSaid("bye friend")
        pal.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                menu("删除好友")
                compose.await(hasText("确定将${name}从好友中删除？"))
                click("删除")
                // Polls the app's relation until it is false, not merely null.
                compose.waitUntil(NET) { relation(it, pal.jid) == false }
                // Reopened so the friend entry can be seen to read 添加好友 now.
                compose.clickIcon("更多")
                compose.await(hasText("添加好友"))
            }
        }
    }

    /** C15: clearing the history for both empties the timeline. */
    @Test
    fun c15ClearHistory() {
        val (me, pal) = friendSaid("hey")
        pal.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                // Said to the open chat, so no copy of it is still queued for this device to
                // arrive after the clear.
                pal.say(me, "old news")
                compose.waitMessage("old news")
                menu("清空聊天记录")
                // Ticks clearing for the friend too, after which 清空 confirms.
                click("同时为${name}清空")
                click("清空")
                compose.waitUntil(NET) { compose.onAllNodes(hasText("old news")).fetchSemanticsNodes().isEmpty() }
            }
        }
    }

    /** C16 + C22: the title opens the friend's info page, where a one-day auto-delete timer is set. */
    @Test
    fun c16InfoPageAndAutoDelete() {
        friendSaid("timer").second.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                // The friend's name in the chat title opens their info page.
                click(name)
                click("自动删除消息")
                click("1 天")
                // The row shows 保存中… while saving, then the period kept (a failure restores 关闭).
                compose.waitUntil(NET) {
                    compose.onAllNodes(hasText("保存中…")).fetchSemanticsNodes().isEmpty() &&
                        compose.onAllNodes(hasText("1 天")).fetchSemanticsNodes().size == 1
                }
            }
        }
    }

    /** C17: muting from the chat menu turns the entry into 取消静音. */
    @Test
    fun c17Mute() {
        friendSaid("noisy").second.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                // Choosing an entry leaves the menu closed, so it is opened again to read the
                // changed entry.
                menu("静音")
                compose.clickIcon("更多")
                compose.await(hasText("取消静音"))
            }
        }
    }

    /** C19: the friend typing shows 正在输入… under the title. */
    @Test
    fun c19TypingShows() {
        val (me, pal) = friendSaid("wait")
        pal.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                // runBlocking is used because sendChatState suspends; the true argument is what
                // makes the app show the friend typing.
                kotlinx.coroutines.runBlocking { pal.xmpp.sendChatState(me.session.jid, true) }
                compose.await(hasText("正在输入…"))
            }
        }
    }

    /** C20: a sent link gets a preview card from the server. */
    @Test
    fun c20LinkPreview() {
        friendSaid("send a link").second.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                compose.send("look https://example.org/page")
                // An exact match on the bare host, unlike the bubble's longer text, so only the
                // preview card can satisfy it.
                compose.await(hasText("example.org"))
            }
        }
    }
    /** C21: tapping a web link in the friend's message hands it to the browser. */
    @Test
    fun c21OpenLink() {
        friendSaid("https://example.org/a").second.use {
            ActivityScenario.launch(MainActivity::class.java).use {
                openChat()
                compose.waitMessage("https://example.org/a")
                // The link span itself, not the bubble row around it.
                compose.onAllNodes(hasText("https://example.org/a"), useUnmergedTree = true).onFirst().performClick()
                compose.waitUntil(NET) {
                    // Robolectric records started activities instead of launching them, and the
                    // next one must be a VIEW intent carrying the link.
                    val next = org.robolectric.Shadows.shadowOf(context as android.app.Application).peekNextStartedActivity()
                    next?.action == android.content.Intent.ACTION_VIEW && next.dataString == "https://example.org/a"
                }
            }
        }
    }
}

/**
 * C18 leaves the chat for the list: the app navigates after work on the IO dispatcher, which needs
 * the effects to resume on the main thread (StandardTestDispatcher).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ChatLeaveTest {
    @get:Rule val compose = createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())
    /**
     * Settles the rule after each test.
     */
    @After fun settle() = compose.settle()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val name = unique("pal")

    /** C18: deleting the conversation on this device takes it off the list. */
    @Test
    fun c18DeleteConversation() {
        val me = Servers.into(context)
        val pal = Servers.newUser(name)
        Servers.befriend(pal, me)
        // No Peer is needed here, since the message only has to make the conversation exist.
        Servers.say(pal, me, "drop me")
        ActivityScenario.launch(MainActivity::class.java).use {
            // Taps straight from the list, without openChat's wait for the chat screen.
            compose.click(name)
            compose.clickIcon("更多")
            compose.click("删除会话")
            // 麒麟 on screen shows the app is back on the list.
            compose.await(hasText("麒麟"))
            // The friend's name disappearing means the conversation has left the list.
            compose.waitUntil(NET) { compose.onAllNodes(hasText(name)).fetchSemanticsNodes().isEmpty() }
        }
    }

}
