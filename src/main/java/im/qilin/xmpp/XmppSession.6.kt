package im.qilin.xmpp

import im.qilin.app.data.ChatroomWire
import im.qilin.app.data.XmppAddresses
import java.time.Instant
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.mam.MamManager
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.impl.JidCreate

class XmppSession(
    val jid: String,
    private val scope: CoroutineScope
) {
    private val connectionRef = AtomicReference<XMPPConnection?>(null)

    // Up to three attempts, backing off 400 ms then 800 ms; gives up once the connection is gone.
    suspend fun mamFetchLatest(
        withBare: String,
        limit: Int,
        muc: Boolean,
        nick: String,
        wide: Boolean,
        before: Instant?
    ): List<IncomingChat> {
        if (connectionRef.get() == null) return emptyList()
        val attempts = 3
        for (attempt in 0 until attempts) {
            val page = mamFetchLatestAttempt(withBare, limit, muc, nick, wide, before)
            if (page != null) return page
            if (connectionRef.get() == null) return emptyList()
            // The wait comes only between attempts: 400 ms after the first failure, 800 ms after
            // the second, and none after the last.
            if (attempt < 2) delay((attempt + 1) * 400L)
        }
        return emptyList()
    }

    // Returns null when the query failed or MAM is unsupported, so the caller may retry.
    private suspend fun mamFetchLatestAttempt(
        withBare: String,
        limit: Int,
        muc: Boolean,
        nick: String,
        wide: Boolean,
        before: Instant?
    ): List<IncomingChat>? = withContext(Dispatchers.IO) {
        val connection = connectionRef.get() ?: return@withContext null
        runCatching {
            val selfBare = JidCreate.bareFrom(jid).toString()
            // A blank nick falls back to the local part of our JID, for example "alice" from
            // "alice@host".
            val selfNick = nick.ifBlank { jid.substringBefore("@") }
            val mam = if (muc) {
                val room = MultiUserChatManager.getInstanceFor(connection)
                    .getMultiUserChat(JidCreate.entityBareFrom(withBare))
                // A null room makes `!!` throw. The outer runCatching turns that into null, so the
                // caller retries.
                if (!ChatroomWire.isRoomJid(withBare)) {
                    enterRoom(room!!, presenceNick(selfNick))
                }
                MamManager.getInstanceFor(room)
            } else {
                MamManager.getInstanceFor(connection, JidCreate.bareFrom(selfBare))
            }
            if (!mam.isSupported) {
                diag("mam unsupported with=$withBare muc=$muc")
                return@withContext null
            }
            runCatching { mam.mamNamespace }
            val query = MamManager.MamQueryArgs.builder()
                .setResultPageSizeTo(limit.coerceIn(1, 100))
                .queryLastPage()
            if (ChatroomWire.isRoomJid(withBare)) {
                query.limitResultsSince(Date.from(ChatroomWire.oldestHistory()))
                if (before != null) {
                    // Shifting the bound 1 ms earlier keeps a message stamped exactly at `before`
                    // out of this page, so paging back does not fetch it twice.
                    query.limitResultsBefore(Date.from(before.minusMillis(1L)))
                }
            }
            if (!muc && !wide && withBare.isNotBlank()) {
                query.limitResultsToJid(JidCreate.bareFrom(withBare))
            }
            val page = mam.queryArchive(query.build()).page
            val forwarded = page.forwarded
            // Null result ids become "" rather than being dropped, so the list stays index-aligned
            // with `forwarded`.
            val resultIds = page.mamResultExtensions.map { it.id ?: "" }
            diag("mam query with=$withBare muc=$muc page=${forwarded.size}")
            forwarded.mapIndexedNotNull { index, item ->
                val message = item.forwardedStanza as? Message ?: return@mapIndexedNotNull null
                val retracted = MessageRefs.retractTarget(message)
                var body = message.body?.trim().orEmpty()
                if (body.isEmpty() && retracted.isNotBlank()) {
                    body = "\u6d88\u606f\u5df2\u5220\u9664"
                }
                val notice = MessageRefs.noticeOf(message)
                val file = MessageRefs.fileOf(message)
                val link = MessageRefs.linkOf(message)
                if (body.isEmpty() && notice == null && file == null && link == null) {
                    // Empty plain body: keep it only as an encrypted-payload placeholder.
                    val xml = runCatching { message.toXML().toString() }.getOrDefault("")
                    // This is a case-insensitive substring test over the whole stanza XML.
                    // Anything else with no body, notice, file or link is dropped.
                    if (!xml.contains("qilin-omemo", ignoreCase = true) &&
                        !xml.contains("urn:xmpp:omemo", ignoreCase = true) &&
                        !xml.contains("encrypted", ignoreCase = true)
                    ) {
                        return@mapIndexedNotNull null
                    }
                    body = "qilin-omemo:"
                }
                val from = message.from
                val to = message.to
                var peer = to?.asBareJid()?.toString() ?: ""
                // When `from` is absent, the sender is taken to be `withBare`.
                val fromBare = (from?.asBareJid()?.toString() ?: "").ifBlank { withBare }
                val resource = from?.resourceOrNull?.toString() ?: ""
                val inRoom = muc || fromBare.contains("@conference.") || peer.contains("@conference.")
                // Without `wide`, every item is filed under `withBare`. With `wide`, room traffic
                // and messages from others are filed under the sender, while our own one-to-one
                // messages keep the recipient.
                if (!wide) {
                    peer = withBare
                } else if (fromBare.contains("@conference.") ||
                    !peer.contains("@conference.") && !fromBare.equals(selfBare, ignoreCase = true)
                ) {
                    peer = fromBare
                }
                // In a room, `from` carries the room and occupant nick, so ownership is decided by
                // matching the nick rather than the bare JID.
                val outgoing = if (inRoom) {
                    XmppAddresses.sameMucOccupant(resource, selfNick)
                } else {
                    fromBare.equals(selfBare, ignoreCase = true)
                }
                // Without a delay stamp, the item takes the fetch time, so repeated fetches give
                // it different timestamps.
                val timestamp = item.delayInformation?.stamp?.toInstant()?.toString()
                    ?: Instant.now().toString()
                val archiveId = resultIds.getOrNull(index).orEmpty()
                val stanzaRef = MessageRefs.originOf(message).ifBlank { message.stanzaId ?: "" }
                // The id prefers the origin id, then the stanza id, then the archive result id. A
                // random UUID is the last resort, and it differs on every fetch of the same
                // message.
                val id = stanzaRef.ifBlank { archiveId }.ifBlank { UUID.randomUUID().toString() }
                val conversation = if (wide) peer.ifBlank { withBare } else withBare
                val sender = if (inRoom) conversation else fromBare
                val senderName = if (inRoom && resource.isNotBlank()) {
                    XmppAddresses.mucOccupantBase(resource)
                } else {
                    fromBare.substringBefore("@")
                }
                val replaced = MessageRefs.replaceTarget(message)
                val reply = MessageRefs.replyOf(message)
                val forward = MessageRefs.forwardOf(message)
                val noticeKind = notice?.get("kind") ?: ""
                IncomingChat(
                    id,
                    conversation,
                    sender,
                    senderName,
                    body,
                    timestamp,
                    outgoing,
                    noticeKind = noticeKind,
                    replaceId = replaced,
                    retractId = retracted,
                    replyTo = reply,
                    forwarded = forward,
                    notice = notice,
                    file = file,
                    link = link,
                    roomHistory = ChatroomWire.isRoomJid(withBare)
                )
            }
        }.getOrElse { e ->
            diag("mam failed with=$withBare muc=$muc: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }
}
