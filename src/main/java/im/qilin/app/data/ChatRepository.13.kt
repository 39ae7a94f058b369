package im.qilin.app.data

import im.qilin.app.crypto.OmemoService
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant

class ChatRepository(
    internal val api: ApiClient,
    internal val store: SessionStore,
    private val runtime: SessionRuntime?,
    private val omemo: OmemoService,
    private val mediaCache: MediaCache?,
) {

    // ===== 已读回执（XEP-0333）=====
    /** 从最新消息往前，对每个不同的发送者发一条 displayed 回执，最多 20 个发送者；频道不发。 */
    private suspend fun ackDisplayed(dialogId: String, kind: String, peer: String, messages: List<ChatMessageDto>) {
        // 频道(丁)直接跳过，永不发 displayed
        if (kind == "channel" || dialogId.startsWith("channel")) return
        val seen = LinkedHashSet<String>()
        // Walking newest-first means only each sender's latest message gets a displayed receipt,
        // since later duplicates fail the set add below.
        for (m in messages.asReversed()) {
            if (m.mine || m.id.isBlank()) continue
            // Sender key falls back from fromId to fromName to the message id, so messages with
            // neither name each count as a separate sender.
            val from = m.fromId.ifBlank { m.fromName }.ifBlank { m.id }
            if (!seen.add(from)) continue
            ackDisplayedOne(dialogId, kind, peer, m.id)
            // Stops after the 20th distinct sender; older senders in the list get no receipt.
            if (seen.size >= 20) break
        }
    }

    suspend fun ackDisplayedOne(dialogId: String, kind: String, peer: String, originId: String) {
        if (originId.isBlank()) return
        if (kind == "chatroom") return // 群聊室跳过已读回执
        if (kind == "channel" || dialogId.startsWith("channel")) return // 频道(丁)不发已读
        val r = runtime ?: return
        val xmpp = r.xmpp() ?: return
        val p = peer.ifBlank { resolvePeerJid(dialogId) }
        val isGroup = im.qilin.app.data.XmppAddresses.isGroup(dialogId, kind, p)
        val target = im.qilin.app.data.XmppAddresses.resolveSendTo(dialogId, kind, p)
        if (target.isBlank()) return
        xmpp.sendDisplayed(target, originId, isGroup)
    }

    // ===== MAM 历史（XEP-0313）=====
    /** 经 MAM 拉取某会话历史并解码。before=null 取最新一页，否则取 before 之前的一页。
     *  返回 fold 后的结果；无法解码的消息与被更正的旧消息记入 deletedIds。*/
    private suspend fun loadMamHistory(dialogId: String, kind: String, peer: String, before: Instant? = null): im.qilin.app.data.MessageWire.Folded {
        val empty = im.qilin.app.data.MessageWire.Folded(emptyList(), emptySet())
        val session = store.session ?: return empty
        val r = runtime ?: return empty
        // Waits for the connection; if it does not come online, history comes back empty rather
        // than failing.
        if (!r.awaitOnline()) return empty
        val xmpp = r.xmpp() ?: return empty
        val isGroup = im.qilin.app.data.XmppAddresses.isGroup(dialogId, kind, peer)
        val withBare = if (isGroup) {
            val p = peer.ifBlank { resolvePeerJid(dialogId) }
            im.qilin.app.data.XmppAddresses.roomJid(p, dialogId)
        } else {
            val sid = peer.ifBlank { resolvePeerJid(dialogId) }.takeIf { it.contains("@") }
                ?: dialogId.takeIf { it.contains("@") } ?: ""
            sid
        }
        // 聊天室 JID 只在其为当前活动聊天室时拉取
        if (withBare.isBlank() || im.qilin.app.data.ChatroomWire.isRoomJid(withBare) && r.activeChatroom != withBare) return empty
        val ownNick = session.jid.substringBefore("@")
        // 群组地址不是聊天室 JID 时，先加入 MUC 再拉取
        if (isGroup && !im.qilin.app.data.ChatroomWire.isRoomJid(withBare)) {
            xmpp.joinMuc(withBare, ownNick)
        }
        val rows = xmpp.mamFetchLatest(withBare, pageSize = 50, isGroup = isGroup, ownNick = ownNick, before = before)
        val deleted = HashSet<String>()
        val pairs = rows.mapNotNull { row ->
            val m = im.qilin.app.data.SessionRuntime.decode(row, dialogId, row.fromName, omemo, session.jid)
            // Rows that cannot be decoded are dropped from the list, and their originId is
            // reported as deleted.
            if (m == null) { deleted += row.originId; null }
            else {
                // An explicit replaceId takes precedence; otherwise the runtime's recorded
                // correction target for this originId is used.
                val tgt = row.replaceId.ifBlank { r.correctionTarget(row.originId).orEmpty() }
                // A row that corrects another message has its own id put into deletedIds, unless
                // it shares the target's id.
                if (tgt.isNotBlank() && m.id.isNotBlank() && m.id != tgt) deleted += m.id
                im.qilin.app.data.MessageWire.HistoryRow(m, tgt, row.retractId)
            }
        }
        val folded = im.qilin.app.data.MessageWire.fold(pairs)
        // Ids collected here are merged with whatever fold itself marked as deleted.
        return folded.copy(deletedIds = folded.deletedIds + deleted)
    }

    // ===== 媒体缓存 =====
    /** 仅查本地缓存，不触发下载。 */
    fun peekMediaCached(objectId: String): File? = mediaCache?.fileFor(objectId)

    /** 带进度与取消地拉取媒体；未登录或无缓存时返回 Failed。 */
    fun fetchMedia(objectId: String, onProgress: (Float) -> Unit, isCancelled: () -> Boolean): MediaFetch {
        val session = store.session ?: return MediaFetch.Failed
        return mediaCache?.fetch(store.apiBase, session.token, objectId, onProgress, isCancelled) ?: MediaFetch.Failed
    }

    /** 确保媒体已缓存到本地；未登录或无缓存时返回 null。 */
    fun ensureMediaCached(objectId: String): File? {
        val session = store.session ?: return null
        return mediaCache?.ensureCached(store.apiBase, session.token, objectId)
    }

    /** 媒体字节的访问地址；无缓存时返回空串。 */
    fun mediaBytesUrl(objectId: String): String = mediaCache?.bytesUrl(store.apiBase, objectId) ?: ""

    suspend fun joinChannel(channelId: String): Result<Unit> {
        val session = store.session ?: return Result.failure(Exception("未登录"))
        return try {
            // The channel id is encoded so it can sit inside a single path segment.
            val seg = URLEncoder.encode(channelId, StandardCharsets.UTF_8.name())
            val resp = api.request("POST", "/v1/channels/$seg/join", token = session.token)
            if (resp.ok) Result.success(Unit) else Result.failure(Exception(JsonParsers.errorOf(resp.body, "订阅失败")))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
