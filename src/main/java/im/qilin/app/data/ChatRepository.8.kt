package im.qilin.app.data

import im.qilin.app.data.local.LocalStore
import im.qilin.xmpp.WireExtras
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

class ChatRepository(
    private val api: ApiClient,
    private val store: SessionStore,
    private val local: LocalStore?,
    private val runtime: SessionRuntime?,
) {

    companion object;

    /** 分页拉取群成员的 jid,最多拉取 10 页。 */
    fun groupMemberJids(dialogId: String): Set<String> {
        val jids = mutableSetOf<String>()
        var offset = 0
        // At most 10 pages are requested, each starting where the last ended. With 50 members per
        // page, offsets run 0, 50, …, 450, so no more than 500 members are gathered.
        repeat(10) {
            val page = listMembers("group", dialogId, offset = offset)
            // A page that fails to load ends the walk and returns the jids gathered so far, not an
            // error.
            if (!page.loaded) return jids
            page.members.filter { it.jid.isNotBlank() }.forEach { jids.add(it.jid) }
            // An empty page also stops the loop even when hasMore is set, so the same offset is
            // never requested twice.
            if (!page.hasMore || page.members.isEmpty()) return jids
            offset += page.members.size
        }
        return jids
    }

    /** 设置或取消群/频道管理员。返回 null 表示成功,否则为错误文案。 */
    fun setRoomAdmin(kind: String, dialogId: String, userId: String, admin: Boolean): String? {
        val session = store.session ?: return "\u672a\u767b\u5f55"
        // Channels send the dialog id as it is, while groups send groupKey(dialogId).
        val (id, path) = if (kind == "channel") dialogId to "/v1/channels/admins"
        else groupKey(dialogId) to "/v1/groups/admins"
        val body = JSONObject().put("id", id).put("userId", userId).put("admin", admin).toString()
        return runCatching {
            val response = api.request("POST", path, body, session.token)
            if (response.ok) null else JsonParsers.errorOf(response.body, if (admin) "\u8bbe\u4e3a\u7ba1\u7406\u5458\u5931\u8d25" else "\u53d6\u6d88\u7ba1\u7406\u5458\u5931\u8d25")
        }.getOrElse { it.message ?: if (admin) "\u8bbe\u4e3a\u7ba1\u7406\u5458\u5931\u8d25" else "\u53d6\u6d88\u7ba1\u7406\u5458\u5931\u8d25" }
    }

    /** 踢出群/频道成员;群聊时在群内发送一条通知。返回 null 表示成功,否则为错误文案。 */
    suspend fun kickRoomMember(kind: String, dialogId: String, userId: String, displayName: String): String? {
        val session = store.session ?: return "\u672a\u767b\u5f55"
        val id = if (kind == "channel") dialogId else groupKey(dialogId)
        val path = if (kind == "channel") "/v1/channels/kick" else "/v1/groups/kick"
        val body = JSONObject().put("id", id).put("userId", userId).toString()
        return runCatching {
            val response = api.request("POST", path, body, session.token)
            // This return leaves kickRoomMember itself with the server's error text, skipping the
            // notice.
            if (!response.ok) return JsonParsers.errorOf(response.body, "\u8e22\u51fa\u5931\u8d25")
            // Channels get no notice, so a channel kick ends after the request.
            if (kind != "channel") {
                val resp = JSONObject(response.body)
                val target = resp.optString("targetName").ifBlank { displayName }.ifBlank { "成员" }
                // A null or blank display name falls back to the jid's local part, so "alice@host"
                // gives "alice".
                val actor = session.displayName?.let { it.ifBlank { session.jid.substringBefore("@") } }?.ifBlank { null }
                    ?: session.jid.substringBefore("@")
                val text = "$actor\u5c06$target\u79fb\u51fa\u4e86\u7fa4\u804a"
                // An exception thrown here is caught below and returned as error text, even though
                // the server call already succeeded.
                announceGroupNotice(
                    dialogId = dialogId,
                    text = text,
                    notice = mapOf("kind" to "member-kick", "actor" to actor, "target" to target),
                )
            }
            null
        }.getOrElse { it.message ?: "\u8e22\u51fa\u5931\u8d25" }
    }

    /** 禁言群成员并在群内发送一条通知。返回 null 表示成功,否则为错误文案。 */
    suspend fun muteGroupMember(
        dialogId: String,
        userId: String,
        displayName: String,
        minutes: Int,
        forever: Boolean,
        roleLabel: String?,
    ): String? {
        val session = store.session ?: return "\u672a\u767b\u5f55"
        val body = JSONObject()
            .put("id", groupKey(dialogId))
            .put("userId", userId)
            .put("minutes", if (forever) -1 else minutes)
            .put("forever", forever)
            .toString()
        return runCatching {
            val response = api.request("POST", "/v1/groups/member-mute", body, session.token)
            if (!response.ok) return JsonParsers.errorOf(response.body, "\u7981\u8a00\u5931\u8d25")
            val resp = JSONObject(response.body)
            val target = resp.optString("targetName").ifBlank { displayName }.ifBlank { "成员" }
            val label = resp.optString("label").ifBlank { roleLabel }!!
            val actor = session.displayName?.let { it.ifBlank { session.jid.substringBefore("@") } }?.ifBlank { null }
                ?: session.jid.substringBefore("@")
            val text = if (label.isBlank()) "$actor\u7981\u8a00\u4e86$target" else "$actor\u7981\u8a00\u4e86$target $label"
            announceGroupNotice(
                dialogId = dialogId,
                text = text,
                notice = mapOf("kind" to "member-mute", "actor" to actor, "target" to target, "label" to label),
            )
            null
        }.getOrElse { it.message ?: "\u7981\u8a00\u5931\u8d25" }
    }

    /** 向群聊房间发送通知消息,并写入本地消息与会话预览。 */
    private suspend fun announceGroupNotice(
        dialogId: String,
        text: String,
        notice: Map<String, String>,
        showInChat: Boolean = true,
    ) {
        val session = store.session ?: return
        val roomJid = XmppAddresses.roomJid(groupKey(dialogId), dialogId)
        // Notices are only sent to conference room addresses.
        if (!roomJid.contains("@conference.")) return
        // The same id is used for the wire message, the stored row, the preview and recordNotice.
        val messageId = UUID.randomUUID().toString()
        val actor = notice["actor"].orEmpty().ifBlank {
            session.displayName?.ifBlank { session.jid.substringBefore("@") }.orEmpty().ifBlank { session.jid.substringBefore("@") }
        }
        val runtimeSnapshot = runtime
        val xmpp = runtimeSnapshot?.xmpp()
        // When there is no runtime or it never comes online, nothing is sent, but the notice is
        // still stored and recorded.
        if (runtimeSnapshot != null && xmpp != null && runtimeSnapshot.awaitOnline()) {
            xmpp.sendGroupChat(
                roomJid = roomJid,
                text = text,
                via = session.jid.substringBefore("@"),
                messageId = messageId,
                extras = WireExtras(notice = notice),
            )
        }
        // The message and the preview share one timestamp.
        val at = Instant.now().toString()
        val localStore = local
        if (localStore != null) {
            val dto = ChatMessageDto(
                id = messageId,
                dialogId = dialogId,
                senderId = session.userId,
                senderName = actor,
                text = if (showInChat) text else "",
                at = at,
                mine = true,
                kind = "notice",
                noticeKind = notice["kind"].orEmpty(),
                hidden = !showInChat,
            )
            localStore.saveMessage(session.jid, dto, messageId)
        }
        // Hidden notices are stored with empty text and leave the conversation preview unchanged.
        if (showInChat) localStore?.applyIncomingPreview(
            ownerJid = session.jid,
            dialogId = dialogId,
            text = text,
            at = at,
            senderName = actor,
            mine = true,
            markRead = false,
            isGroup = true,
            latestMessageId = messageId,
            dialogKind = "group",
        )
        recordNotice(messageId, roomJid, text)
    }
}
