/*
 * Checks the data rules with plain asserts on each call's result. LocalStore is driven through the
 * database that QilinDatabase.get returns for the test application, and each row is scoped to the
 * account in me. DialogList, MessageWire, JsonParsers, XmppSession and AvatarCrop are called
 * directly on values the tests build.
 */
package im.qilin.app.data

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.data.local.LocalStore
import im.qilin.app.data.local.QilinDatabase
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the chat and dialog jobs rest on: unread and receipts, list order, history folding, server errors, the avatar crop. */
@RunWith(AndroidJUnit4::class)
class DataRulesTest {
    /**
     * Account key passed first to every LocalStore call, so the rows below belong to this account.
     */
    private val me = "me@im.localhost"
    /**
     * Builds an incoming message in chat-1-2 from user 2. text defaults to the id, and createdAt
     * is used as given; the fold test passes bare digits there.
     */
    private fun msg(id: String, at: String, mine: Boolean = false, text: String = id) =
        ChatMessageDto(id = id, dialogId = "chat-1-2", fromId = "2", fromName = "Bob", text = text, createdAt = at, mine = mine)

    @Test
    fun unreadCountsOnlyNewIncomingAndDisplayedReadsEverythingEarlier() = runBlocking {
        val store = LocalStore(QilinDatabase.get(ApplicationProvider.getApplicationContext<Context>()))
        // First preview of "a" is new and incoming, so unread becomes 1. Saving "a" next makes a
        // later preview with origin "a" a replay.
        store.applyIncomingPreview(me, "chat-1-2", "a", "2026-01-01T00:01:00Z", "Bob", mine = false, markRead = false, originId = "a")
        store.saveMessage(me, msg("a", "2026-01-01T00:01:00Z"))
        // A replayed copy of a stored message and my own message don't count; an older one counts but keeps the preview.
        store.applyIncomingPreview(me, "chat-1-2", "a", "2026-01-01T00:01:00Z", "Bob", mine = false, markRead = false, originId = "a")
        // Mine at 00:02 adds no unread, but it is the newest, so it takes the preview.
        store.applyIncomingPreview(me, "chat-1-2", "mine", "2026-01-01T00:02:00Z", "", mine = true, markRead = false)
        // Incoming but a year older, so it adds one unread without taking the preview.
        store.applyIncomingPreview(me, "chat-1-2", "old", "2025-01-01T00:00:00Z", "Bob", mine = false, markRead = false, originId = "o")
        val row = store.getDialog(me, "chat-1-2")!!
        // One for the first "a", none for its replay or for mine, and one for "old": 2.
        assertEquals(2, row.unread)
        assertEquals("mine" to "你", row.last to row.lastFrom)
        store.markDialogRead(me, "chat-1-2")
        assertEquals(0, store.getDialog(me, "chat-1-2")!!.unread)

        store.saveMessage(me, msg("m1", "2026-01-01T00:03:00Z", mine = true))
        store.saveMessage(me, msg("m2", "2026-01-01T00:04:00Z", mine = true))
        // A displayed receipt on m2 returns m2's dialog id and also marks the earlier m1 as
        // displayed.
        assertEquals("chat-1-2", store.applyReceipt(me, "m2", "displayed"))
        assertTrue(store.message(me, "m1")!!.isDisplayed)
        store.applyReceipt(me, "m2", "received")
        assertTrue("a later delivery receipt never downgrades", store.message(me, "m2")!!.isDisplayed)
        // A receipt for an id with no stored message yields null.
        assertNull(store.applyReceipt(me, "nowhere", "displayed"))
    }

    @Test
    fun dialogListLeadsWithFixedRowsThenRecencyAndFoldsDuplicateChats() {
        val old = DialogDto("chat-1-2", "Bob", "chat", peer = "bob@im.localhost", last = "群聊", lastAt = "2026-01-01T00:00:00Z", unread = 1)
        val twin = DialogDto("bob@im.localhost", "bob@im.localhost", "chat", peer = "bob@im.localhost", last = "hello", lastAt = "2026-01-02T00:00:00Z", unread = 3)
        val group = DialogDto("group-x", "G", "group", last = "hi", lastAt = "2026-01-03T00:00:00Z")
        // friendIncoming = 2 puts the friend-requests and system rows first. Then group-x (01-03)
        // comes before chat-1-2 (01-01), and saved comes last.
        val merged = DialogList.merge(listOf(old, group), DialogList.SystemBundle(null, null, friendIncoming = 2))
        assertEquals(listOf("friend-requests", "system", "group-x", "chat-1-2", "saved"), merged.map { it.id })
        // The pending count shows as the friend-requests row's preview text.
        assertEquals("2 条待处理", merged[0].last)

        // old and twin share a peer. The kept row has old's id and title but twin's newer preview
        // and unread. Unread is 3, not the sum of 4.
        val one = DialogList.collapseDirectChats(listOf(old, group, twin))
        assertEquals(listOf("chat-1-2", "group-x"), one.map { it.id })
        assertEquals(Triple("Bob", "hello", 3), Triple(one[0].title, one[0].last, one[0].unread))
    }

    @Test
    fun historyFoldsRetractionsAndTheLatestCorrection() {
        val rows = listOf(
            MessageWire.HistoryRow(msg("a", "1")),
            MessageWire.HistoryRow(msg("b", "2")),
            MessageWire.HistoryRow(msg("c1", "3", text = "first fix"), replaceId = "a"),
            MessageWire.HistoryRow(msg("c2", "4", text = "second fix"), replaceId = "a"),
            MessageWire.HistoryRow(msg("r", "5"), retractId = "b"),
        )
        // c1 and c2 both correct "a", and the later c2 wins. r retracts "b". Neither corrections
        // nor retractions stay as messages of their own.
        val folded = MessageWire.fold(rows)
        assertEquals(setOf("b"), folded.deletedIds)
        assertEquals(listOf("second fix"), folded.messages.map { it.text })
        assertTrue(folded.messages.single().edited)
    }

    @Test
    fun serverRepliesBecomeSessionsOrReadableErrors() {
        // A 502 gives the fixed network text, whatever message the body carries.
        assertEquals("无法连接服务器，请检查网络后重试", JsonParsers.userFacingError(502, """{"message":"boom"}""", "x"))
        val refused = """{"error":"bad-credentials","message":"nope"}"""
        // A 401 with bad-credentials maps to a fixed text, while errorOf still reads the body's
        // message field.
        assertEquals("邮箱或密码不正确", JsonParsers.userFacingError(401, refused, "x"))
        assertEquals("nope", JsonParsers.errorOf(refused))
        // A 429 body with only an error code comes back as that code.
        assertEquals("rate-limited", JsonParsers.userFacingError(429, """{"error":"rate-limited"}""", "x"))
        // A body that isn't JSON falls back to the third argument.
        assertEquals("出错了", JsonParsers.userFacingError(400, "not json", "出错了"))
        assertTrue(JsonParsers.parseLogin("""{"needTotp":true,"email":"a@b.c"}""") is AuthOutcome.NeedTotp)
        // Without a token or needTotp, the login is a Failure.
        assertTrue(JsonParsers.parseLogin("""{"email":"a@b.c"}""") is AuthOutcome.Failure)
        val ok = JsonParsers.parseLogin("""{"token":"t","id":7,"email":"a@b.c"}""") as AuthOutcome.Success
        // The numeric id becomes the string userId, and the email serves as displayName.
        assertEquals("7" to "a@b.c", ok.session.userId to ok.session.displayName)
    }

    @Test
    fun onlyDevelopmentHostsTalkToTheXmppServerWithoutTls() {
        assertTrue(XmppSession.isDevPlainHost("10.0.2.2"))
        assertFalse(XmppSession.isDevPlainHost("203.0.113.7"))
    }

    @Test
    fun croppingAWholeSquarePhotoLeavesThePreviewDrawable() {
        // A decoded photo is immutable, so a crop over all of it is the preview itself.
        val preview = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false)
        val frame = AvatarCrop.Frame(0f, 0f, 400f, 400f)
        // The 400×400 frame over the 800×800 preview with its initial crop covers the whole
        // picture and still yields JPEG bytes.
        assertTrue(AvatarCrop.toJpeg(preview, frame, AvatarCrop.initial(frame)).isNotEmpty())
        // toJpeg must not recycle what it was handed, since here that is the preview itself.
        assertFalse(preview.isRecycled)
    }
}
