/*
 * UI tests for the cloud-storage page and the 草稿 box, each starting from a fresh server user.
 * member upgrades that user through a real checkout that a test endpoint marks paid. stored
 * uploads a file into the paid pool with a slot request followed by a byte PUT, and openStorage
 * does both before opening 云存储空间 and waiting for the list. The tests filter, delete, open and save
 * those files, while the 草稿 test sends a note and a picked file and checks the server's saved
 * pool. The launched scenario sits in a field so close can shut it after every test.
 */
package im.qilin.app.storage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ApiClient
import im.qilin.app.data.VipPayResult
import im.qilin.app.rooms.Ui.NET
import im.qilin.app.rooms.Ui.await
import im.qilin.app.rooms.Ui.click
import im.qilin.app.rooms.Ui.clickIcon
import im.qilin.app.rooms.Ui.send
import im.qilin.app.rooms.Ui.tap
import im.qilin.app.rooms.Ui.waitMessage
import im.qilin.app.settings.PHONE
import im.qilin.app.settings.openSettings
import im.qilin.app.settings.waitToast
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset

/** 云存储空间 of a member and the 草稿 box (SG1–SG4, SG7). */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
class StorageTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use fetches the application context of the test now running.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Set by openStorage or the 草稿 test; it stays null if a test fails before launching, which
     * close tolerates.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * A blank 32 by 24 RGB image encoded as PNG through the JVM's ImageIO gives real image bytes
     * for photo.png.
     */
    private val png = ByteArrayOutputStream().also {
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(32, 24, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    @After fun close() { scenario?.close() }

    /** A member: an order placed through the app's repository, marked paid by billing (the test's call). */
    private fun member(): Servers.User {
        val me = Servers.into(context)
        val repo = AccountRepository(ApiClient(me.store.apiBase), me.store)
        // The cast fails the test unless checkout returns VipPayResult.Ok; its order id is what
        // the billing test endpoint then marks paid.
        val order = (repo.vipCheckout("platinum", 1, "usdttrc20") as VipPayResult.Ok).checkout.orderId
        // Only after this 200 is the user a member, so later uploads land in the paid pool.
        assertEquals(200, Servers.testCall("/v1/test/orders/$order/paid", "{}"))
        return me
    }

    /** A file [me] stored earlier (a slot, then its bytes); it lands in the member's paid pool. */
    private fun stored(me: Servers.User, name: String, mime: String, bytes: ByteArray) {
        val body = JSONObject().put("size", bytes.size).put("mime", mime).put("name", name).toString()
        // The slot request sends the file's size, type and name with the user's session token, and
        // the reply holds the pool and a putUrl.
        val slot = JSONObject(Servers.api().request("POST", "/v1/storage/slots", body, me.session.token).body)
        // A member's file must go to the paid pool; any other pool means the upgrade did not take.
        assertEquals("paid", slot.getString("pool"))
        // The bytes go to putUrl with the same mime; 201 means the object was created.
        assertEquals(201, Servers.api().putBytes(slot.getString("putUrl"), bytes, mime))
    }

    /** Settings → 云存储空间, as [me] with photo.png and notes.pdf stored. */
    private fun openStorage(me: Servers.User = member()) {
        stored(me, "photo.png", "image/png", png)
        // A 3 MiB file of bytes counting upward and wrapping past 255; with the small PNG the
        // page's usage reads 3.0 MB.
        stored(me, "notes.pdf", "application/pdf", ByteArray(3 * 1024 * 1024) { it.toByte() })
        // Both uploads happen before the app opens, so the first page load already lists them.
        scenario = compose.openSettings(me).first
        compose.click("云存储空间")
        compose.await(hasText("notes.pdf"))
    }

    /**
     * Fetching nodes instead of asserting lets waitUntil poll for a name showing or having gone.
     */
    private fun shown(name: String) = compose.onAllNodes(hasText(name)).fetchSemanticsNodes().isNotEmpty()

    /** SG1 + SG2: the usage of the pool, and its files filtered by kind, year and month. */
    @Test
    fun storageShowsItsUseAndFilesByKindAndDate() {
        openStorage()
        compose.await(hasText("已用 3.0 MB / 20.0 GB"))
        compose.click("图片")
        // Each filter reloads through the network, so the wait polls until the image shows and the
        // PDF is gone.
        compose.waitUntil(NET) { shown("photo.png") && !shown("notes.pdf") }
        compose.click("文件")
        compose.waitUntil(NET) { shown("notes.pdf") && !shown("photo.png") }
        compose.click("全部")
        val today = LocalDate.now(ZoneOffset.UTC)
        // The files were stored moments ago, so today's year and month are the ones that select
        // them.
        compose.click("${today.year}年")
        // monthValue % 12 + 1 is the next month, wrapping December to 1; e.g. in May it picks 6月,
        // where no file can be.
        compose.click("${today.monthValue % 12 + 1}月")
        compose.await(hasText("暂无文件"))
        compose.click("${today.monthValue}月")
        // Returning to the current month brings both files back.
        compose.waitUntil(NET) { shown("notes.pdf") && shown("photo.png") }
    }

    /** SG3: two ticked files are deleted together, after a first 取消 that keeps them. */
    @Test
    fun tickedFilesAreDeletedTogether() {
        openStorage()
        // Each file's tick control is the clickable child of the node showing its name; ticking
        // both makes the delete button count 2.
        listOf("photo.png", "notes.pdf").forEach { compose.onNode(hasClickAction() and hasParent(hasText(it))).tap() }
        compose.click("删除 (2)")
        compose.await(hasText("删除后无法恢复，确定删除选中的 2 个文件？"))
        // 取消 closes the dialog without deleting, so the same button is pressed again and still
        // counts 2.
        compose.click("取消")
        compose.click("删除 (2)")
        // This 删除 is the dialog's confirm, the 删除 (2) button having opened it.
        compose.click("删除")
        compose.await(hasText("暂无文件"))
        // Usage falls back to zero once both objects are gone on the server.
        compose.await(hasText("已用 0.0 MB / 20.0 GB"))
    }

    /** SG4: a stored file opens in another app and is saved into Downloads. */
    @Test
    fun aStoredFileOpensAndIsSavedToDownloads() {
        openStorage()
        compose.onNode(hasText("photo.png") and hasClickAction()).tap()
        compose.click("保存到下载")
        compose.waitToast("已保存到下载目录")
        // The system's Downloads collection got the entry, written and no longer pending.
        val made = shadowOf(context.contentResolver).statements
        // Exactly one insert must have been made, and it holds the download's name and type.
        val entry = made.filterIsInstance<ShadowContentResolver.InsertStatement>().single().contentValues
        assertEquals("photo.png", entry.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("image/png", entry.getAsString(MediaStore.Downloads.MIME_TYPE))
        // The single update sets IS_PENDING to 0, the MediaStore step that makes the written file
        // visible to other apps.
        assertEquals(0, made.filterIsInstance<ShadowContentResolver.UpdateStatement>().single().contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
        compose.onNode(hasText("photo.png") and hasClickAction()).tap()
        compose.click("打开")
        var opened: Intent? = null
        // nextStartedActivity consumes the recorded intent, so each poll reads it on the activity
        // thread and opened keeps it once seen.
        compose.waitUntil(NET) { scenario!!.onActivity { opened = shadowOf(it).nextStartedActivity }; opened != null }
        // The started intent wraps the viewing intent in EXTRA_INTENT; the inner one carries the
        // action and type checked below.
        val view = opened!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/png", view.type)
    }

    /** SG7: a note and a file kept in 草稿; only spaces offer no send; a note is deleted. */
    @Test
    fun notesAndFilesAreKeptInSaved() {
        val me = Servers.into(context)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.await(hasText("麒麟"))
        compose.clickIcon("菜单")
        compose.click("草稿")
        compose.await(hasSetTextAction())
        // Spaces alone must not offer a send button, so no node described as 发送 may exist.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        // Waiting for idle lets recomposition finish before the count is taken.
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(hasContentDescription("发送")).fetchSemanticsNodes().size)
        // The spaces are cleared so that send types the note into an empty field.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.send("buy milk")
        compose.waitMessage("buy milk")

        // The file to attach is written under cacheDir/picked, creating that folder first.
        val f = File(context.cacheDir, "picked/plan.txt").apply { parentFile!!.mkdirs(); writeText("a plan") }
        compose.clickIcon("附件")
        compose.click("文件")
        compose.waitForIdle()
        // Robolectric records the picker launch without showing anything; the test feeds back
        // RESULT_OK with the file's Uri as the picked item.
        scenario!!.onActivity { a ->
            val ask = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        // The pending-attachment bar confirms one file is queued.
        compose.await(hasText("发送 1 个文件"))
        compose.clickIcon("发送")
        // The bar goes away once the file has been sent, and the message with the file name
        // follows.
        compose.waitUntil(NET) { !shown("发送 1 个文件") }
        compose.waitMessage("plan.txt")
        // The file went up to the server's 草稿 pool before its message showed.
        val saved = Servers.api().request("GET", "/v1/storage/objects?pool=saved", null, me.session.token).body
        // For a fresh user the saved pool holds only this upload, so the first entry is the one
        // checked.
        assertEquals("plan.txt", JSONObject(saved).getJSONArray("files").getJSONObject(0).getString("name"))

        compose.waitMessage("buy milk")
        // Excluding set-text nodes keeps the input field out of the match; the long press on the
        // first message opens its menu.
        compose.onAllNodes(hasText("buy milk") and !hasSetTextAction()).onFirst().performSemanticsAction(SemanticsActions.OnLongClick)
        compose.click("删除")
        compose.await(hasText("确定删除这条消息？"))
        // This second 删除 is the confirmation dialog's button.
        compose.click("删除")
        compose.waitUntil(NET) { !shown("buy milk") }
    }
}
