package im.qilin.app.media

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import im.qilin.app.chat.Peer
import im.qilin.app.dialogs.Ui.unique
import im.qilin.app.rooms.Ui
import im.qilin.app.rooms.Ui.NET
import im.qilin.app.rooms.Ui.await
import im.qilin.app.rooms.Ui.click
import im.qilin.app.rooms.Ui.clickIcon
import im.qilin.app.rooms.Ui.tap
import im.qilin.app.rooms.Ui.type
import im.qilin.app.rooms.Ui.waitMessage
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import im.qilin.app.rooms.Ui.settle
import im.qilin.app.rooms.Ui.waitShownToast
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/** Media in the 1:1 chat (jobs M1–M11); the system pickers are answered as Android would answer them. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class MediaTest {
    @get:Rule val compose = createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())
    @After fun settle() = compose.settle()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val name = unique("pal")
    private lateinit var activity: MainActivity

    /** Me in the app with a friend (with an encryption device) who said [first]; the friend's chat open. */
    private fun inChat(first: String = "hello", block: (Peer) -> Unit) {
        val me = Servers.into(context)
        Peer(Servers.newUser(name), context).use { pal ->
            Servers.befriend(pal.user, me)
            pal.say(me, first)
            ActivityScenario.launch(MainActivity::class.java).use { s ->
                s.onActivity { activity = it }
                compose.click(name)
                compose.await(hasContentDescription("语音通话"))
                block(pal)
            }
        }
    }

    /** A real JPEG (or other bytes) in the app's cache, as a picked file's address. */
    private fun file(name: String): Uri {
        val f = File(context.cacheDir, "picked-${System.nanoTime()}/$name").apply { parentFile!!.mkdirs() }
        if (name.endsWith(".jpg")) {
            val img = java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB)
            javax.imageio.ImageIO.write(img, "jpg", f)
        } else if (name.endsWith(".wav")) {
            // Three seconds of a 440 Hz tone, 8 kHz mono 16-bit PCM.
            val pcm = java.nio.ByteBuffer.allocate(48_000).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            repeat(24_000) { pcm.putShort((8000 * Math.sin(it * 2 * Math.PI * 440 / 8000)).toInt().toShort()) }
            val fmt = javax.sound.sampled.AudioFormat(8000f, 16, 1, true, false)
            javax.sound.sampled.AudioSystem.write(
                javax.sound.sampled.AudioInputStream(pcm.array().inputStream(), fmt, 24_000),
                javax.sound.sampled.AudioFileFormat.Type.WAVE, f,
            )
        } else f.writeBytes(ByteArray(2048) { it.toByte() })
        return Uri.fromFile(f)
    }

    /** Attach menu → [item]; the system picker answers with [uris]. */
    private fun pick(item: String, vararg uris: Uri) {
        compose.clickIcon("附件")
        compose.click(item)
        compose.waitForIdle()
        val started = shadowOf(activity).nextStartedActivityForResult
        val data = Intent().setData(uris.first())
        if (uris.size > 1) data.clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    /**
     * Sends the preview titled [title] and waits until it closes: the preview lists the file names
     * too, and only waits on the screen let the send resume on the main looper.
     */
    private fun send(title: String) {
        compose.clickIcon("发送")
        compose.waitUntil(NET) { compose.onAllNodes(hasText(title)).fetchSemanticsNodes().isEmpty() }
    }

    /** Taps the first node showing [text] through its click action (the page fits Ui.SCREEN, no scrolling). */
    private fun tapText(text: String) {
        compose.await(hasText(text))
        compose.onAllNodes(hasText(text)).onFirst().tap()
    }

    /** A button with no text or label: a music bubble's play button, the emoji panel's skin-tone swatches. */
    private val bare = SemanticsMatcher("unlabelled button") { n ->
        SemanticsActions.OnClick in n.config && SemanticsProperties.Text !in n.config &&
            SemanticsProperties.ContentDescription !in n.config && SemanticsProperties.EditableText !in n.config
    }

    private fun toast(text: String) = compose.waitShownToast(text)

    /** M1: two photos go out as one album with the caption under it. */
    @Test
    fun m1AlbumWithCaption() = inChat { pal ->
        pick("图片或视频", file("a.jpg"), file("b.jpg"))
        compose.await(hasText("发送 2 个媒体"))
        compose.type("添加说明…", "our trip")
        compose.clickIcon("发送")
        compose.waitMessage("our trip")
        compose.waitUntil(NET) { compose.onAllNodes(hasText("发送 2 个媒体")).fetchSemanticsNodes().isEmpty() }
        compose.waitUntil(NET) { pal.xmpp.inbox.size >= 2 }
        assertEquals(0, compose.onAllNodes(hasText("!")).fetchSemanticsNodes().size)
    }

    /** M2: a picked photo switched to 作为文件发送 goes out as a file bubble with its name. */
    @Test
    fun m2FileAndSwitch() = inChat { pal ->
        pick("图片或视频", file("scan.jpg"))
        compose.await(hasText("发送 1 个媒体"))
        compose.onAllNodes(hasContentDescription("更多")).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.click("作为文件发送")
        compose.await(hasText("发送 1 个文件"))
        send("发送 1 个文件")
        compose.waitMessage("scan.jpg")
        compose.waitUntil(NET) { pal.xmpp.inbox.size >= 1 }
        assertEquals(0, compose.onAllNodes(hasText("!")).fetchSemanticsNodes().size)
    }

    /** M3: a picked track goes out as a music message titled by its file name. */
    @Test
    fun m3Music() = inChat { pal ->
        pick("音乐", file("song.mp3"))
        compose.await(hasText("发送 1 个音乐"))
        send("发送 1 个音乐")
        compose.waitMessage("song.mp3")
        compose.waitUntil(NET) { pal.xmpp.inbox.size >= 1 }
    }

    /** M4: a quick tap on the mic only hints; holding it records and releasing sends the voice message. */
    @Test
    @Config(qualifiers = Ui.SCREEN)
    fun m4VoiceMessage() = inChat { pal ->
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = compose.onNodeWithText("🎤")
        mic.performTouchInput { click() }
        toast("按住录音，松开发送")
        mic.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(1_000)
        compose.await(hasText("← 滑动取消 · ↑ 锁定"))
        // What the system recorder would have written by now, two seconds in.
        File(context.cacheDir, "voice-rec.m4a").writeBytes(ByteArray(4096) { it.toByte() })
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        mic.performTouchInput { up() }
        compose.await(hasText("0:02") or hasText("0:03"))
        compose.waitUntil(NET) { pal.xmpp.inbox.size >= 1 }
    }

    /** M4: a take locked by sliding up stays after the finger lifts; 取消 drops it unsent. */
    @Test
    @Config(qualifiers = Ui.SCREEN)
    fun m4LockThenCancel() = inChat { pal ->
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = compose.onNodeWithText("🎤")
        mic.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(1_000)
        compose.await(hasText("← 滑动取消 · ↑ 锁定"))
        mic.performTouchInput { moveBy(Offset(0f, -80.dp.toPx())) }
        compose.await(hasText("发送"))
        mic.performTouchInput { up() }
        compose.waitForIdle()
        File(context.cacheDir, "voice-rec.m4a").writeBytes(ByteArray(4096) { it.toByte() })
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        compose.click("取消")
        compose.waitUntil(NET) { compose.onAllNodes(hasText("发送")).fetchSemanticsNodes().isEmpty() }
        assertEquals(0, compose.onAllNodes(hasText("0:02") or hasText("0:03")).fetchSemanticsNodes().size)
        assertEquals(0, pal.xmpp.inbox.size)
    }

    /** M6: a photo of a sent album opens full screen, counted within the album; 关闭 closes it. */
    @Test
    fun m6PhotoFullScreen() = inChat { _ ->
        pick("图片或视频", file("a.jpg"), file("b.jpg"))
        compose.await(hasText("发送 2 个媒体"))
        send("发送 2 个媒体")
        val photo = hasClickAction() and hasAnySibling(hasText("保存"))
        compose.await(photo)
        compose.onAllNodes(photo).onFirst().tap()
        compose.await(hasText(" / 2", substring = true))
        compose.clickIcon("关闭")
        compose.waitUntil(NET) { compose.onAllNodes(hasText(" / 2", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * M7 + M10 + C23: a sent file's bubble saves it to Downloads; the info page lists it under 文件
     * (no photos: 媒体 is empty), and tapping it there goes back to the message in the chat.
     */
    @Test
    @Config(qualifiers = Ui.SCREEN)
    fun m7m10c23FileDownloadSharedJump() = inChat { _ ->
        pick("文件", file("notes.pdf"))
        compose.await(hasText("发送 1 个文件"))
        send("发送 1 个文件")
        compose.click("notes.pdf")
        toast("已保存到下载目录")
        val saved = shadowOf(context.contentResolver).insertStatements.last().contentValues
        assertEquals("notes.pdf", saved.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        tapText(name)
        // The info page has taken the chat's place (its composer is gone), its 媒体 tab empty.
        compose.waitUntil(NET) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        compose.await(hasText("暂无内容"))
        tapText("文件")
        compose.await(hasText("没有更多了"))
        tapText("notes.pdf")
        compose.waitUntil(NET) { compose.onAllNodes(hasText("没有更多了")).fetchSemanticsNodes().isEmpty() }
        compose.waitMessage("notes.pdf")
        compose.await(hasSetTextAction())
    }

    /** M11: a friend's link gets its preview card; reactions and polls have no wire form. */
    @Test
    fun m11LinkPreviewHook() = inChat("see https://example.org/page") { _ ->
        compose.waitMessage("see https://example.org/page")
        compose.await(hasText("example.org"))
    }

    /** M5: emoji go into the composer: a pick, a skin tone, a search (none found, then one); the picks lead 最近使用 next time. */
    @Test
    @Config(qualifiers = Ui.SCREEN)
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy Paint has no glyphs, and the panel hides every emoji
    fun m5Emoji() = inChat { _ ->
        compose.clickIcon("表情")
        tapText("😀")
        compose.onNode(bare).tap()
        compose.waitUntil(NET) { compose.onAllNodes(bare).fetchSemanticsNodes().size == 6 }
        compose.onAllNodes(bare).onLast().tap()
        tapText("👍🏿")
        val search = compose.onAllNodes(hasSetTextAction()).onLast()
        search.performTextInput("zzz")
        compose.await(hasText("无结果"))
        search.performTextReplacement("dog")
        tapText("🐶")
        compose.onAllNodes(hasSetTextAction()).onFirst().assert(hasText("😀👍🏿🐶"))
        compose.clickIcon("表情")
        compose.waitUntil(NET) { compose.onAllNodes(hasText("最近使用")).fetchSemanticsNodes().isEmpty() }
        compose.clickIcon("表情")
        compose.await(hasText("表情与角色"))
        val top = { t: String -> compose.onAllNodes(hasText(t)).onFirst().fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("🐶") < top("表情与角色"))
    }

    /** M5: on a short screen the emoji panel keeps to 52 % of its height (600 dp: at most 312 dp, below its 360 dp). */
    @Test
    @Config(qualifiers = "w400dp-h600dp")
    fun m5EmojiPanelKeepsToAShortScreen() = inChat { _ ->
        compose.clickIcon("表情")
        compose.await(hasContentDescription("表情与角色"))
        val top = compose.onAllNodes(hasSetTextAction()).onLast().fetchSemanticsNode().boundsInRoot.top
        val bottom = compose.onNode(hasContentDescription("表情与角色")).fetchSemanticsNode().boundsInRoot.bottom
        assertTrue(with(compose.density) { (bottom - top).toDp() } < 312.dp)
    }

    /** M8: 保存 under a sent photo saves it to Downloads under its name. */
    @Test
    fun m8SavePhoto() = inChat { _ ->
        pick("图片或视频", file("view.jpg"))
        compose.await(hasText("发送 1 个媒体"))
        send("发送 1 个媒体")
        tapText("保存")
        toast("已保存到下载目录")
        val saved = shadowOf(context.contentResolver).insertStatements.last().contentValues
        assertEquals("view.jpg", saved.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("image/jpeg", saved.getAsString(MediaStore.Downloads.MIME_TYPE))
    }

    /** M9: a sent track plays in the mini player, titled by its name, through to its end; one track has no 下一首; 关闭播放器 closes it. */
    @Test
    fun m9MusicMiniPlayer() = inChat { _ ->
        pick("音乐", file("tune.wav"))
        compose.await(hasText("发送 1 个音乐"))
        send("发送 1 个音乐")
        compose.waitMessage("tune.wav")
        compose.await(bare)
        compose.onNode(bare).tap()
        compose.await(hasContentDescription("暂停") and hasAnySibling(hasText("tune.wav")))
        // The device clock runs on (the player paces itself by it) until the track has played out.
        compose.waitUntil(NET) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50))
            compose.onAllNodes(hasText("0:03 / 0:03")).fetchSemanticsNodes().isNotEmpty()
        }
        // The player's end comes on the same clock, a little after the last position shown.
        compose.waitUntil(NET) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50))
            compose.onAllNodes(hasContentDescription("播放") and hasAnySibling(hasText("tune.wav"))).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(hasContentDescription("下一首")).assert(!hasClickAction())
        compose.clickIcon("关闭播放器")
        compose.waitUntil(NET) { compose.onAllNodes(hasContentDescription("关闭播放器")).fetchSemanticsNodes().isEmpty() }
    }
}
