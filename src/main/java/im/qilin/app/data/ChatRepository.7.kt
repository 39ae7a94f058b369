package im.qilin.app.data

import im.qilin.app.data.local.LocalStore
import im.qilin.xmpp.WireExtras
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

// This file shows part of the ChatRepository class. It covers blocking and unblocking a peer,
// removing a friend, sending a friend request, reading room storage and listing members.
// Members used here and declared elsewhere in the class:
//   fun groupKey(raw: String): String
//   suspend fun resolvePeerJid(dialogId: String): String
//   private fun chatroomMembers(jid: String, query: String, offset: Int): MemberPage
//   private fun jsonId(o: JSONObject, key: String): String
//   class MemberPage
//   class RoomMember
//   class RoomStorage
class ChatRepository(
    private val api: ApiClient,
    private val store: SessionStore,
    private val local: LocalStore? = null,
    private val runtime: SessionRuntime? = null
) {
    /**
     * Block (or unblock) a peer. The server applies the block; this method then sends the
     * notice over XMPP when the connection is authenticated, stores it locally and resolves
     * to the local notice row.
     */
    suspend fun setBlocked(dialogId: String, peer: String, targetName: String, block: Boolean): Result<ChatMessageDto> {
        val session = store.getSession() ?: return Result.failure(Exception("未登录"))
        // Anything after "/" is dropped from the peer, and a blank peer falls back to the dialog
        // id. A value without "@" is resolved from the dialog, and a blank result keeps the
        // unresolved value.
        val peerJid = peer.substringBefore("/").ifBlank { dialogId }.let {
            if (it.contains("@")) it else resolvePeerJid(dialogId).ifBlank { it }
        }
        // If no full JID could be found, the method fails here, before any request is made.
        if (!peerJid.contains("@")) {
            return Result.failure(Exception(if (block) "拉黑没有成功" else "没有移出黑名单"))
        }
        val actor = session.displayName.ifBlank { session.jid.substringBefore("@") }
        val target = targetName.ifBlank { peerJid.substringBefore("@") }
        val body = JSONObject()
            .put("peer", peerJid)
            .put("actorName", actor)
            .put("targetName", target)
        // An exception thrown after the server accepted the request, from parsing, sending or
        // saving, still resolves to failure.
        return try {
            val res = api.request(if (block) "POST" else "DELETE", "/v1/blocks", body.toString(), session.token)
            if (!res.ok) {
                return Result.failure(Exception(
                    if (block) "拉黑没有成功" else "没有移出黑名单"
                ))
            }

            // Prefer the notice returned by the server; fall back to locally built values.
            val notice = runCatching { JSONObject(res.body).optJSONObject("notice") }.getOrNull()
            // The same originId becomes the XMPP origin id, the message id and the local save key,
            // so the sent notice and the stored row share one id. A fresh UUID is used only when
            // the server gives none.
            val originId = notice?.optString("originId").orEmpty().ifBlank { UUID.randomUUID().toString() }
            val actorName = notice?.optString("actor").orEmpty().ifBlank { actor }
            val targetName = notice?.optString("target").orEmpty().ifBlank { target }
            val text = notice?.optString("body").orEmpty().ifBlank {
                if (block) "已将 $targetName 拉入黑名单" else "已将 $targetName 移出黑名单"
            }
            val extras = WireExtras(moderationAction = mapOf(
                "kind" to "block",
                "action" to if (block) "on" else "off",
                "actor" to actorName,
                "target" to targetName
            ))
            // When there is no runtime or the connection is not authenticated, nothing is sent
            // over XMPP. The notice is still saved locally and success is returned.
            runtime?.xmpp()?.takeIf { it.connection()?.isAuthenticated == true }
                ?.sendChat(peerJid, text, extras, originId)

            // createdAt comes from the local clock, not from the server notice.
            val dto = ChatMessageDto(
                id = originId, dialogId = dialogId, fromUserId = session.userId,
                fromName = actorName, body = text, createdAt = Instant.now().toString(),
                isMine = true, kind = "notice", moderationAction = "block"
            )
            local?.saveMessage(session.jid, dto, originId)
            Result.success(dto)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Delete the peer relationship on the server. A "not-friend" error is treated as success.
     */
    suspend fun removeFriend(jid: String): Result<Unit> {
        val session = store.getSession() ?: return Result.failure(Exception("未登录"))
        return try {
            val res = api.request(
                "DELETE", "/v1/friends", JSONObject().put("peer", jid).toString(), session.token
            )
            if (!res.ok) {
                // A body that is not JSON yields "", which counts as a real failure. Only
                // "not-friend" falls through to the XMPP removal and success.
                val err = runCatching { JSONObject(res.body).optString("error") }.getOrDefault("")
                if (err != "not-friend")
                    return Result.failure(Exception(
                        JsonParsers.errorOf(res.body, "删除好友没有成功")
                    ))
            }
            // Mirror the removal over XMPP when a session is available.
            runtime?.xmpp()?.removeFriend(jid)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Sends a friend request; returns null on success, otherwise an error message. */
    fun requestFriendByJid(jid: String, message: String): String? {
        val session = store.getSession() ?: return "未登录"
        // The request message is cut to its first 80 characters.
        val body = JSONObject().put("jid", jid).put("message", message.take(80)).toString()
        return runCatching {
            val res = api.request("POST", "/v1/friend-requests", body, session.token)
            if (res.ok) null else JsonParsers.errorOf(res.body, "发送失败")
        }.getOrElse { it.message ?: "发送失败" }
    }

    /** Reads the dialog's owner and paid-storage flags from the server; null on any failure. */
    fun fetchRoomStorage(dialogId: String, kind: String): RoomStorage? {
        val s = store.getSession() ?: return null
        // Groups use the room JID built from groupKey. A blank result means null without any
        // request.
        val peer = if (kind == "group") XmppAddresses.roomJid(groupKey(dialogId), dialogId) else dialogId
        if (peer.isBlank()) return null
        return runCatching {
            val enc = URLEncoder.encode(peer, StandardCharsets.UTF_8.name())
            val res = api.request("GET", "/v1/chats/storage?peer=$enc", null, s.token)
            // This return leaves fetchRoomStorage directly, because runCatching is inline.
            if (!res.ok) return null
            JSONObject(res.body).let { RoomStorage(it.optBoolean("isOwner"), it.optBoolean("paidActive")) }
        }.getOrNull()
    }

    /**
     * One page of a room's member list. Channels are looked up by the peer itself, groups by
     * `groupKey(peer)`; chat rooms are read through [chatroomMembers].
     */
    fun listMembers(kind: String, peer: String, query: String = "", offset: Int = 0): MemberPage {
        val s = store.getSession() ?: return MemberPage()
        if (kind == "chatroom") return chatroomMembers(peer, query, offset)
        val path = if (kind == "channel") "/v1/channels/members" else "/v1/groups/members"
        val key = if (kind == "channel") peer else groupKey(peer)
        val enc = URLEncoder.encode(key, StandardCharsets.UTF_8.name())
        // The search text is trimmed before encoding. Pages hold at most 30 members.
        val encQuery = URLEncoder.encode(query.trim(), StandardCharsets.UTF_8.name())
        return runCatching {
            val res = api.request(
                "GET", "$path?peer=$enc&limit=30&offset=$offset&q=$encQuery", null, s.token
            )
            // A non-ok response and any exception both give MemberPage(isSuper = false). A missing
            // session gives the default MemberPage().
            if (!res.ok) return MemberPage(isSuper = false)
            val o = JSONObject(res.body)
            val arr = o.optJSONArray("members")
            val out = ArrayList<RoomMember>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped.
                    val m = arr.optJSONObject(i) ?: continue
                    out.add(
                        RoomMember(
                            id = jsonId(m, "id"), jid = m.optString("jid"),
                            displayName = m.optString("displayName").ifBlank { m.optString("name") },
                            avatarUrl = m.optString("avatar"), publicId = m.optString("publicId"),
                            isOwner = m.optBoolean("owner"), isAdmin = m.optBoolean("admin")
                        )
                    )
                }
            }
            MemberPage(
                out, o.optInt("memberCount", out.size),
                o.optBoolean("hasMore"), o.optBoolean("canManage")
            )
        }.getOrElse { MemberPage(isSuper = false) }
    }

}
