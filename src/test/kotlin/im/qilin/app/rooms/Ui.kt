/*
 * Gives the room and settings tests one set of user steps over a Compose test rule: waiting,
 * tapping, typing, reading toasts, answering the photo picker and asking the API directly. Every
 * step first waits for its target with [await] or a waitUntil, so it can be called as soon as the
 * previous step returns. A target that never shows fails after NET, with the screen printed. The
 * helpers build on each other: [changeAvatar] uses [cropPickedPhoto], and [createRoom] uses
 * [openCreate], [type] and [click]. [served], [dialogId] and [channelId] skip the screen and check
 * state through the server with a user's session token.
 */
package im.qilin.app.rooms

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import im.qilin.app.Servers
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URI
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import org.robolectric.shadows.ShadowToast

/** Steps a user takes on the pages these tests visit; network results get generous waits. */
@OptIn(ExperimentalTestApi::class)
internal object Ui {
    /**
     * Twenty seconds, the default wait for anything that needs a server round trip; every wait
     * below that takes a time defaults to it.
     */
    const val NET = 20_000L
    /** A tall phone, so that long pages need no scrolling. */
    const val SCREEN = "w400dp-h1400dp"

    /**
     * Call once the activity has closed: closing it cancels a blinking text cursor, whose last write
     * (alpha 0) would run after the test where nothing applies it, and the rule would then wait for
     * Compose to go idle forever.
     */
    fun ComposeTestRule.settle() {
        // Advancing one frame lets the cancelled cursor animation's pending write run now. Sending
        // apply notifications then publishes that snapshot write, so nothing is left for Compose
        // to apply and it can report idle.
        mainClock.advanceTimeByFrame()
        Snapshot.sendApplyNotifications()
    }

    /** Waits for [matcher], printing the screen when it never shows. */
    fun ComposeTestRule.await(matcher: SemanticsMatcher, ms: Long = NET) = try {
        // Returns normally on success. On timeout the whole semantics tree, at unlimited depth, is
        // printed to stdout, and then the same exception is rethrown so the test still fails.
        waitUntilAtLeastOneExists(matcher, ms)
    } catch (e: ComposeTimeoutException) {
        println(onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        throw e
    }

    /**
     * Substring match, so waitText("已开启") also finds a node reading "两步验证已开启".
     */
    fun ComposeTestRule.waitText(text: String, ms: Long = NET) = await(hasText(text, substring = true), ms)

    fun ComposeTestRule.click(text: String) {
        // Editable fields are excluded so that text just typed into a field, which carries the
        // same words, is never mistaken for the button or row. The await must pass first, because
        // acting on onFirst of an empty collection fails at once.
        await(hasText(text) and !hasSetTextAction())
        // With several matches, the first in tree order is clicked. Scrolling is tried, but any
        // failure of performScrollTo, such as a node with no scrollable ancestor, is swallowed.
        // The click goes through the semantics action rather than an injected touch.
        onAllNodes(hasText(text) and !hasSetTextAction()).onFirst().apply { runCatching { performScrollTo() } }
            .performSemanticsAction(SemanticsActions.OnClick)
    }

    fun ComposeTestRule.clickIcon(label: String) {
        await(hasContentDescription(label))
        // onNodeWithContentDescription needs exactly one match, so two icons with the same label
        // fail here even after await has passed.
        onNodeWithContentDescription(label).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The text field labelled or hinted [label]. */
    fun ComposeTestRule.field(label: String) =
        if (onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty()) onNode(hasSetTextAction() and hasText(label))
        else if (onAllNodes(hasSetTextAction() and hasAnySibling(hasText(label))).fetchSemanticsNodes().isNotEmpty())
            /**
             * Three tries in order: a field whose own text (its label or hint merged into it)
             * reads [label], then a field beside a node reading [label], then the page's only
             * field; that last onNode fails when acted on if the page has several fields. Nothing
             * here waits, so the page must already be showing.
             */
            onNode(hasSetTextAction() and hasAnySibling(hasText(label)))
        else onNode(hasSetTextAction())

    /**
     * Finds the field through [field] at call time, without waiting, and types [text] into it.
     */
    fun ComposeTestRule.type(label: String, text: String) = field(label).performTextInput(text)

    /** Taps (through its click action: touches injected over the drawer get lost under Robolectric). */
    fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** Waits until the latest toast reads [text]. */
    fun ComposeTestRule.waitToast(text: String, ms: Long = NET) = try {
        // Only the most recent toast counts, so if another toast follows [text] before a poll,
        // this wait misses it; [waitShownToast] covers that case.
        waitUntil(ms) { ShadowToast.getTextOfLatestToast() == text }
    } catch (e: ComposeTimeoutException) {
        // Turns the timeout into an assertion failure that names both the expected text and the
        // text of the toast actually shown last.
        throw AssertionError("toast \"$text\" not shown; latest: ${ShadowToast.getTextOfLatestToast()}", e)
    }

    /**
     * Waits until a toast reading [text] was shown (a later toast may follow it); reading the screen
     * each round lets the page's state, and the toast it raises, through.
     */
    fun ComposeTestRule.waitShownToast(text: String) = waitUntil(NET) {
        // The fetched nodes are thrown away; only the act of fetching matters.
        onAllNodes(isRoot()).fetchSemanticsNodes()
        // Matches any toast shown so far in the test, not only the latest.
        ShadowToast.showedToast(text)
    }

    /**
     * Once a tap has opened the system photo picker: it answers with a small picture (a content Uri
     * the app reads through its resolver), and 完成 on the crop page takes the square.
     */
    fun ComposeTestRule.cropPickedPhoto() {
        // The resolver shadow below answers reads of exactly this Uri.
        val picked = Uri.parse("content://media/picker/0/images/1")
        val png = ByteArrayOutputStream().also {
            // A blank 64×48 ARGB picture, wider than it is tall, PNG-encoded at full quality once,
            // so every read gets the same bytes.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // single() fails unless exactly one activity is resumed, so the picker must have been
        // launched from the one visible activity.
        val a = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        // Every open of the Uri gets a fresh stream over the same bytes, so the app can read it
        // more than once.
        shadowOf(a.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(png) }
        // Takes the pending started-for-result intent and answers it with RESULT_OK and the picked
        // Uri, as the picker would; this fails if the tap launched nothing.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The crop page title must show exactly once before 完成 is looked up.
        waitUntilExactlyOneExists(hasText("裁剪头像"), NET)
        // assertIsEnabled throws while 完成 is still off; polling whether the call succeeded turns
        // that into a wait.
        waitUntil(NET) { runCatching { onNodeWithText("完成").assertIsEnabled() }.isSuccess }
        onNodeWithText("完成").tap()
    }

    /** 更换头像 on a room's edit page: the crop page replaces the info page, and 完成 uploads the square. */
    fun ComposeTestRule.changeAvatar() {
        await(hasText("更换头像"))
        onNodeWithText("更换头像").tap()
        cropPickedPhoto()
        // Other toasts may follow this one, so any toast shown counts, not just the latest.
        waitShownToast("头像已更新")
    }

    /** The room avatar [url] is served (200) to [user]. */
    fun served(user: Servers.User, url: String) =
        url.isNotBlank() && Servers.api().request("GET", URI(url).rawPath, null, user.session.token).status == 200

    /** A message (not the composer's text) reading [text] shows. */
    fun ComposeTestRule.waitMessage(text: String) = await(hasText(text) and !hasSetTextAction())

    /** Types [text] into the chat composer and presses send. */
    fun ComposeTestRule.send(text: String) {
        // Assumes the chat page has a single editable node; onNode fails otherwise.
        await(hasSetTextAction())
        onNode(hasSetTextAction()).performTextInput(text)
        clickIcon("发送")
    }

    /** Creates a room through the contacts menu [item] with [name] in the field [label]; its chat opens. */
    fun ComposeTestRule.createRoom(item: String, label: String, name: String, private: Boolean = false) {
        openCreate(item)
        type(label, name)
        // Flips the page's single toggleable node once; with several toggleable nodes, onNode
        // fails.
        if (private) onNode(isToggleable()).tap()
        click("创建")
        // The name showing somewhere other than the field it was typed into is taken as the chat
        // having opened.
        await(hasText(name) and !hasSetTextAction())
        // Also waits for the create page to go; once no node reads 创建, a later click cannot hit
        // the old button.
        waitUntil(NET) { onAllNodesWithText("创建").fetchSemanticsNodes().isEmpty() }
    }

    /** The id of the dialog titled [title] on [user]'s list (GET /v1/dialogs). */
    fun dialogId(user: Servers.User, title: String): String {
        // Asks the server directly with the user's token; the screen is not involved.
        val r = Servers.api().request("GET", "/v1/dialogs", token = user.session.token)
        val a = JSONObject(r.body).getJSONArray("dialogs")
        // The first entry with a matching title in the server's order wins; with no match, first
        // throws NoSuchElementException.
        return (0 until a.length()).map { a.getJSONObject(it) }.first { it.optString("title") == title }.getString("id")
    }

    /** The id of the channel titled [title] among [user]'s channels (GET /v1/channels). */
    fun channelId(user: Servers.User, title: String): String {
        val r = Servers.api().request("GET", "/v1/channels", token = user.session.token)
        val a = JSONObject(r.body).getJSONArray("channels")
        // The same lookup as dialogId, over the channels array.
        return (0 until a.length()).map { a.getJSONObject(it) }.first { it.optString("title") == title }.getString("id")
    }

    /** From the dialogs list: drawer → 联系人 → 更多 → [item]. */
    fun ComposeTestRule.openCreate(item: String) {
        // Both texts showing is taken as the dialogs list having loaded before the drawer is
        // opened.
        waitUntilAtLeastOneExists(hasText("麒麟"), NET)
        waitUntilAtLeastOneExists(hasText("系统消息", substring = true), NET)
        clickIcon("菜单")
        // The drawer's rows are laid out while it is shut; wait until it has slid in.
        waitUntil(NET) { onNodeWithText("联系人").fetchSemanticsNode().boundsInRoot.left >= 0f }
        // Tapped through its click action, as in [tap], with no scroll attempt.
        onNodeWithText("联系人").performSemanticsAction(SemanticsActions.OnClick)
        click("更多")
        click(item)
    }
}
