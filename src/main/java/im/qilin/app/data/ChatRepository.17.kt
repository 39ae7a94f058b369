package im.qilin.app.data

import im.qilin.app.crypto.OmemoService
import im.qilin.app.data.local.LocalStore
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class ChatRepository(
    internal val api: ApiClient,
    internal val store: SessionStore,
    private val local: LocalStore?,
    private val runtime: SessionRuntime?,
    private val omemo: OmemoService?,
) {
    /** Resolves a short link to a dialog preview, or null if it can't be resolved. */
    fun resolveShortLink(url: String): DialogDto? {
        val path = ChatroomWire.routePath(url, store.apiBase) ?: return null
        val token = store.session?.token ?: return null
        return runCatching {
            val response = api.request("GET", path, token = token)
            if (!response.ok) return null
            val body = JSONObject(response.body)
            ChatroomWire.parse(body)?.let {
                // This returns from resolveShortLink itself, so chatroom previews skip
                // rememberPreview.
                return DialogDto(
                    id = it.jid,
                    title = it.title,
                    kind = "chatroom",
                    xmppJid = it.jid,
                    avatarBase64 = it.avatar,
                )
            }
            val kind = body.optString("kind")
            val id = body.optString("id").takeIf { it.isNotBlank() } ?: return null
            if (kind !in setOf("chat", "group", "channel")) return null
            // Groups get a local id, e.g. "abc@host" becomes "group-abc", while xmppJid keeps the
            // full address.
            val resolvedId = if (kind == "group") "group-${id.substringBefore('@')}" else id
            // joined stays null when the field is absent, so unknown differs from false.
            DialogDto(
                id = resolvedId,
                title = body.optString("title"),
                kind = kind,
                xmppJid = id,
                publicChannel = body.optBoolean("public"),
                joined = if (body.has("joined")) body.optBoolean("joined") else null,
                publicId = body.optString("publicId"),
                numId = body.optString("numId"),
                memberCount = body.optInt("memberCount"),
                subscriberCount = body.optInt("subscriberCount"),
            ).also(::rememberPreview)
        }.getOrNull()
    }

    /** Fetches the room record from the server; null unless it matches the given room JID. */
    fun chatroomDetails(jid: String): ChatroomDto? {
        if (!ChatroomWire.isRoomJid(jid)) return null
        val token = store.session?.token ?: return null
        return runCatching {
            val slug = jid.substringBefore('@')
            val response = api.request("GET", "/v1/chatrooms/$slug", token = token)
            if (!response.ok) return null
            ChatroomWire.parse(JSONObject(response.body))?.takeIf { it.jid == jid }
        }.getOrNull()
    }

    /** Waits up to 12 s for the room to become the active chatroom and reports whether the own role may post. */
    suspend fun awaitChatroomPosting(roomJid: String): Boolean {
        val accepted = withTimeoutOrNull(12_000) {
            // Polls every 100 ms. With no runtime this never matches and ends at the timeout.
            while (runtime?.activeChatroom != roomJid) delay(100)
            val role = runtime?.xmpp()?.chatroomRole(roomJid)
            ChatroomWire.canPost(role)
        }
        // A timeout yields null, which counts as not allowed to post.
        return accepted == true
    }

    /** Remove only this account's local dialog cache. */
    suspend fun forgetChatroom(roomJid: String) {
        val clientJid = store.session?.jid ?: return
        local?.deleteDialog(clientJid, roomJid)
        runtime?.touchDialog(roomJid)
    }

    /** Saves the room as a local dialog, but only while the session token still equals expectedToken. */
    suspend fun rememberChatroom(room: ChatroomDto, expectedToken: String?) {
        // A room fetched under an earlier session is dropped rather than saved into whichever
        // account is signed in now.
        val account = store.session?.takeIf { it.token == expectedToken } ?: return
        val clientJid = account.jid ?: return
        // This local shadows the store property, so getDialog and saveDialogs go to LocalStore.
        val store = local ?: return
        val previous = store.getDialog(clientJid, room.jid)
        // An existing dialog keeps its lastPreview and lastTime. Only the title, JID and avatar
        // are overwritten, and unread is reset.
        val base = previous ?: DialogDto(
            room.jid,
            room.title,
            "chatroom",
            lastPreview = "聊天室",
            lastTime = Instant.now().toString(),
        )
        val updated = base.copy(
            title = room.title,
            xmppJid = room.jid,
            unreadCount = 0,
            publicChannel = true,
            avatarBase64 = room.avatar,
        )
        // Equal data means no write and no touchDialog, so repeated calls cause no refresh.
        if (updated == previous) return
        store.saveDialogs(clientJid, listOf(updated))
        runtime?.touchDialog(room.jid)
    }

    /** Joins the group's MUC room, using the local part of the own JID as nickname. */
    suspend fun ensureJoined(dialogId: String, kind: String?, peer: String) {
        if (!XmppAddresses.isGroup(dialogId, kind, peer)) return
        val account = store.session ?: return
        val xmpp = runtime?.xmpp() ?: return
        // A blank peer falls back to the JID resolved from the dialog id.
        val roomJid = XmppAddresses.roomJid(peer.ifBlank { resolvePeerJid(dialogId) }, dialogId)
        if (roomJid.isBlank()) return
        xmpp.joinMuc(roomJid, account.jid.substringBefore("@"))
    }

    /** Prepares OMEMO sessions for the own account and for a non-conference peer. */
    fun warmOmemo(peer: String) {
        val service = omemo ?: return
        val connection = runtime?.xmpp()?.connection()
        val ownJid = store.session?.jid.orEmpty()
        if (ownJid.isNotBlank()) service.warm(ownJid, connection)
        // Conference room addresses are not warmed.
        peer.trim().takeIf { it.isNotBlank() && !it.contains("@conference.") }?.let {
            service.warm(it, connection)
        }
    }

}
