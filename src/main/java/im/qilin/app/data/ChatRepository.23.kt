package im.qilin.app.data

import im.qilin.app.data.local.LocalStore
import im.qilin.xmpp.WireExtras
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class ChatRepository(
    val api: ApiClient,
    private val store: SessionStore,
    private val local: LocalStore?,
    private val runtime: SessionRuntime?,
    private val background: CoroutineScope,
) {

    suspend fun removeMessage(dialogId: String, kind: String, peer: String, originId: String, scope: String): Boolean {
        val session = store.getSession() ?: return false
        if (kind == "saved" || dialogId == "saved") return removeSaved(session, dialogId, originId)
        if (kind == "channel") return removeChannelPost(session, dialogId, originId)
        val toJid = peer.ifBlank { resolvePeerJid(dialogId) }
        val sendTo = XmppAddresses.resolveSendTo(dialogId, kind, toJid)
        // Removing for both sides needs a live connection to send the retraction
        if (scope == "both") {
            val xmpp = if (runtime?.awaitOnline() == true) runtime.xmpp() else null
            // Fails without touching local storage, so an offline or unresolved peer leaves the
            // message in place.
            if (xmpp == null || sendTo.isBlank()) return false
            if (xmpp.sendRetract(sendTo, originId).isFailure) return false
        }
        // The file id is read before marking deleted so the request can carry it as objectId.
        var fileId = ""
        local?.let { l ->
            fileId = l.message(session.jid, originId)?.fileId.orEmpty()
            l.markDeleted(session.jid, originId)
        }
        // Room targets get no server delete request, but the local copy is already marked deleted.
        if (ChatroomWire.isRoomJid(sendTo)) return true
        val body = JSONObject().put("originId", originId).put("scope", scope).put("peer", sendTo)
        if (fileId.isNotBlank()) body.put("objectId", fileId)
        // Fire-and-forget: true is returned before the server answers, and a failed request is not
        // reported.
        background.launch { removeMessageRequest(body, session) }
        return true
    }

    suspend fun purgeSender(dialogId: String, senderNick: String): Boolean {
        val session = store.getSession() ?: return false
        // " alice@host " becomes "alice"; blank results are rejected.
        val nick = senderNick.trim().substringBefore("@")
        if (nick.isBlank()) return false
        val ts = Instant.now().toString()
        local?.markDeletedBySender(session.jid, dialogId, nick, ts, session.jid)
        val room = XmppAddresses.roomJid(groupKey(dialogId), dialogId)
        val id = UUID.randomUUID().toString()
        val actor = session.jid.substringBefore("@")
        val extras = mapOf("kind" to "purge-sender", "sender" to nick, "actor" to actor)
        if (runtime?.awaitOnline() == true) {
            val x = runtime.xmpp()
            // Only conference rooms get the live purge broadcast.
            if (x != null && room.contains("@conference.")) {
                x.sendGroupChat(room, "消息已删除", actor, WireExtras(qilinExtras = extras), id)
            }
        }
        local?.saveMessage(
            session.jid,
            ChatMessageDto(
                originId = id, dialogId = dialogId, userId = session.userId, senderId = actor,
                body = "", timestamp = ts, me = true, kind = "notice", qilinExtras = "purge-sender",
                system = true,
            ),
            id,
        )
        recordNotice(id, room, "消息已删除")
        val body = JSONObject().put("peer", room).put("sender", nick).toString()
        // HTTP failures are swallowed, so the purge still reports true once applied locally.
        runCatching { api.request("POST", "/v1/history/purge-sender", body, session.token) }
        return true
    }

}
