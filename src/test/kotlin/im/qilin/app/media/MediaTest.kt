package im.qilin.app.media

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import im.qilin.app.chat.Peer
import im.qilin.app.dialogs.Ui.unique
import im.qilin.app.rooms.Ui.NET
import im.qilin.app.rooms.Ui.await
import im.qilin.app.rooms.Ui.click
import im.qilin.app.rooms.Ui.clickIcon
import im.qilin.app.rooms.Ui.type
import im.qilin.app.rooms.Ui.waitMessage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Media in the 1:1 chat (jobs M1–M11); the system pickers are answered as Android would answer them. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class MediaTest {
    @get:Rule val compose = createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())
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

    /** M11: a link gets its preview card (reactions and polls have no caller on screen). */
    @Test
    fun m11LinkPreviewHook() = inChat("see https://example.org/page") { _ ->
        compose.waitMessage("see https://example.org/page")
        compose.await(hasText("example.org"))
    }
}
