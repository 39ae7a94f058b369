/*
 * Covers the channel jobs through MainActivity on a fixed screen configuration. app signs in a
 * fresh user, launches the activity and gives that user to each test body. Another account's side
 * is set up straight through AccountRepository and ChatRepository, in bobsChannel and joinChannel,
 * so the UI only plays the owner or the subscriber. Outcomes are checked against the server
 * afterwards with fetchChannelMeta or a repeated join. post and openFound wrap UI sequences that
 * several tests share.
 */
package im.qilin.app.rooms

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ChatRepository
import im.qilin.app.data.CreateResult
import im.qilin.app.rooms.Ui.await
import im.qilin.app.rooms.Ui.changeAvatar
import im.qilin.app.rooms.Ui.click
import im.qilin.app.rooms.Ui.clickIcon
import im.qilin.app.rooms.Ui.createRoom
import im.qilin.app.rooms.Ui.field
import im.qilin.app.rooms.Ui.send
import im.qilin.app.rooms.Ui.tap
import im.qilin.app.rooms.Ui.waitMessage
import im.qilin.app.rooms.Ui.waitText
import im.qilin.app.rooms.Ui.waitToast
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import im.qilin.app.rooms.Ui.settle
import im.qilin.app.rooms.Ui.waitShownToast
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Channels (jobs CH1–CH11) through MainActivity; another account publishes or subscribes through the repositories. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = Ui.SCREEN)
class ChannelsTest {
    /**
     * Compose effects run on a StandardTestDispatcher, so screens change only under the rule's
     * waits.
     */
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    @After fun settle() = compose.settle()

    private fun app(block: (Servers.User) -> Unit) {
        val me = Servers.into(ApplicationProvider.getApplicationContext())
        // use closes the activity when block returns or throws.
        ActivityScenario.launch(MainActivity::class.java).use { block(me) }
    }

    /** A public channel of another account, titled [title] plus a unique number, with one post; its full title and id. */
    private fun bobsChannel(title: String, post: String): Pair<String, String> {
        val bob = Servers.newUser("bob")
        // The nanoTime suffix makes the title unique, so the search in openFound matches this
        // channel alone among channels with the same title.
        val full = "$title ${System.nanoTime()}"
        // The cast throws unless creation returned CreateResult.Ok, which stops the test during
        // setup.
        val made = AccountRepository(Servers.api(), bob.store).createChannel(full, "", "", true) as CreateResult.Ok
        // sendChannelPost is called inside runBlocking, so the post exists on the server before
        // any UI runs.
        runBlocking { ChatRepository(Servers.api(), bob.store).sendChannelPost(made.dialog.id, post) }
        return full to made.dialog.id
    }

    /** Finds the channel titled [title] in the search page's 频道 tab and opens it. */
    private fun openFound(title: String) {
        // 麒麟 shows that the dialogs list is up before the search icon is clicked.
        compose.waitText("麒麟")
        compose.clickIcon("搜索")
        compose.await(hasText("搜索会话、用户、群聊、频道"))
        compose.field("搜索会话、用户、群聊、频道").performTextInput(title)
        // The 频道 tab keeps results of other kinds out of the click on the title.
        compose.click("频道")
        compose.click(title)
    }

    /** CH1: create a private channel; its page opens. */
    @Test
    fun ch1CreatePrivateChannel() = app {
        compose.createRoom("新建频道", "频道名", "Night notes", private = true)
        compose.waitToast("私有频道已创建")
        compose.waitText("发布到频道")
    }

    /** CH4, CH5 and CH6: an empty post is refused; posts are published, one deleted, the other commented on. */
    @Test
    fun ch4PublishCh6CommentCh5Delete() = app {
        compose.createRoom("新建频道", "频道名", "Daily notes")
        // A post placed before the page's first load returns is replaced by that load's older list.
        compose.waitUntil(Ui.NET) { compose.onAllNodes(hasText("加载中…")).fetchSemanticsNodes().isEmpty() }
        compose.clickIcon("发送")
        // The empty send is refused with a toast, and nothing is published.
        toast("不能发送空消息")
        post("first post")
        post("second post")
        // Excluding nodes with a set-text action keeps the composer out of the match, so the long
        // press lands on the post.
        compose.onAllNodes(hasText("second post") and !hasSetTextAction()).onFirst().performSemanticsAction(SemanticsActions.OnLongClick)
        compose.click("删除")
        compose.await(hasText("删除消息"))
        // The last non-field 删除 node is taken as the dialog's confirm button when more than one 删除
        // text is in the tree.
        compose.onAllNodes(hasText("删除") and !hasSetTextAction()).onLast().tap()
        compose.waitUntil(Ui.NET) { compose.onAllNodes(hasText("second post")).fetchSemanticsNodes().isEmpty() }
        // After the deletion, the first 评论 button belongs to the remaining first post.
        compose.onAllNodes(hasText("评论")).onFirst().tap()
        compose.await(hasText("写评论…"))
        compose.field("写评论…").performTextInput("nice one")
        // The comment sheet and the channel each have a 发送 icon, and the last one in the tree is
        // the comment's.
        compose.onAllNodes(hasContentDescription("发送")).onLast().tap()
        compose.waitMessage("nice one")
        compose.clickIcon("关闭")
        // The comment leaves the screen once the sheet is closed.
        compose.waitUntil(Ui.NET) { compose.onAllNodes(hasText("nice one")).fetchSemanticsNodes().isEmpty() }
        // The channel's own post list is back and still shows the first post.
        compose.waitMessage("first post")
    }

    /**
     * Waits until a toast with exactly this text has been shown.
     */
    private fun toast(text: String) = compose.waitShownToast(text)

    /** Publishes [text] and waits until it shows and the composer takes the next post. */
    private fun post(text: String) {
        compose.send(text)
        compose.waitMessage(text)
        // An enabled 发送 shows that the composer is ready again, so the next post does not go out
        // while the last one is still in flight.
        compose.await(hasContentDescription("发送") and isEnabled())
    }

    /** CH7 and CH8: the owner renames the channel, gives it a new avatar and turns comments off. */
    @Test
    fun ch7CommentsOffCh8EditInfo() = app { me ->
        compose.createRoom("新建频道", "频道名", "Old channel")
        compose.click("Old channel")
        compose.clickIcon("编辑")
        compose.changeAvatar()
        compose.await(hasText("允许评论"))
        // The channel's switches, in order: 允许成员邀请, 允许评论.
        val comments = compose.onAllNodes(isToggleable())[1]
        comments.tap()
        compose.field("Old channel").performTextReplacement("New channel")
        compose.click("保存")
        compose.waitToast("已保存")
        compose.waitText("New channel")
        // The channel is looked up by its new title. The !! fails the test if no meta comes back.
        val meta = ChatRepository(Servers.api(), me.store).fetchChannelMeta(Ui.channelId(me, "New channel"))!!
        assertFalse(meta.commentsEnabled)
        // The avatar stored for the channel must pass Ui.served for the owner.
        assertTrue(Ui.served(me, meta.avatar))
    }

    /** CH2 and CH3: a found public channel shows its posts and is subscribed. */
    @Test
    fun ch2SubscribeCh3ReadPosts() = app {
        // .first is the full, suffixed title used both for the search and for the click.
        openFound(bobsChannel("Bob news", "hello readers").first)
        compose.waitMessage("hello readers")
        compose.click("订阅频道")
        // A subscriber's bar offers muting instead of the composer.
        compose.waitText("静音")
        // Once subscribed, the 订阅频道 button is no longer on the page.
        compose.onNode(hasText("订阅频道")).assertDoesNotExist()
    }

    /** CH9 and CH11: the owner makes a subscriber admin, removes them, then dissolves the channel. */
    @Test
    fun ch9SubscribersCh11Dissolve() = app { me ->
        val bob = Servers.newUser("bob")
        compose.createRoom("新建频道", "频道名", "Crew channel")
        val id = Ui.channelId(me, "Crew channel")
        // Bob joins through the repository before the owner opens the subscriber list, so bob is
        // listed there. getOrThrow fails the test if the join fails.
        runBlocking { ChatRepository(Servers.api(), bob.store).joinChannel(id).getOrThrow() }
        compose.click("Crew channel")
        compose.click("订阅者")
        compose.click("bob")
        compose.click("设为管理员")
        compose.waitToast("已将 bob 设为管理员")
        compose.click("bob")
        compose.click("移出频道")
        compose.waitToast("已将 bob 移出频道")
        // Goes back from the subscriber list to the channel info page, where 解散频道 is offered.
        compose.clickIcon("返回")
        compose.click("解散频道")
        compose.click("确定")
        compose.waitToast("已解散「Crew channel」")
        // After the channel is dissolved, a join by bob with the same id no longer succeeds.
        assertFalse(runBlocking { ChatRepository(Servers.api(), bob.store).joinChannel(id) }.isSuccess)
    }

    /** CH10: a subscriber leaves the channel from its info page. */
    @Test
    fun ch10Leave() = app { me ->
        val (title, id) = bobsChannel("Leave news", "bye")
        openFound(title)
        compose.click("订阅频道")
        compose.waitText("静音")
        // Clicking the title in the chat opens the channel's info page, where 退订频道 is offered.
        compose.click(title)
        compose.click("退订频道")
        compose.click("确定")
        compose.waitToast("已退订「$title」")
        // The server's meta for the channel, read as me, must now report joined false.
        assertFalse(ChatRepository(Servers.api(), me.store).fetchChannelMeta(id)!!.joined)
    }
}
