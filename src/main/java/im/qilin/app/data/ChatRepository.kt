package im.qilin.app.data

import im.qilin.app.crypto.OmemoService
import im.qilin.app.data.local.LocalStore
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class ChatRepository(
    private val api: ApiClient,
    private val store: SessionStore,
    private val local: LocalStore? = null,
    private val runtime: SessionRuntime? = null,
    private val omemo: OmemoService? = null,
    private val mediaCache: MediaCache? = null,
) {

    /** 后台任务作用域，绑 IO 调度器。 */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val previews = ConcurrentHashMap<String, RoomPreview>()
    private val groupPinCache = ConcurrentHashMap<String, GroupPinUpdate>()

    /**
     * 读取本地缓存的消息（最多 50 条）。私聊会话先归并对端消息；
     * 房间会话只保留近期历史。
     */
    suspend fun loadCached(dialogId: String?): List<ChatMessageDto> {
        // With no session or no jid the result is an empty list, never an error.
        val session = store.getSession() ?: return emptyList()
        val jid = session.jid ?: return emptyList()
        if (DialogList.isCanonicalDirectId(dialogId)) {
            // Merging peer messages has to happen before loading, so that adopted messages can
            // fall within the 50 that are read.
            local?.adoptPeerMessages(jid, dialogId)
        }
        var list = local?.loadMessages(jid, dialogId, 50) ?: emptyList()
        if (ChatroomWire.isRoomJid(dialogId)) {
            // The filter runs after the 50-row limit, so rooms can return fewer than 50 messages,
            // or none.
            list = list.filter { ChatroomWire.isRecentHistory(it.createdAt) }
        }
        return list
    }

    /**
     * 拉取会话消息。
     * 未登录 → Err(401)；网络异常 → Err(code=0)。
     */
    fun loadMessages(dialogId: String): ListResult {
        val session = store.getSession() ?: return ListResult.Err(401, "未登录")
        return try {
            val r = api.request("GET", messagesPath(dialogId), token = session.token)
            if (!r.ok) {
                ListResult.Err(r.status, JsonParsers.errorOf(r.body, "加载消息失败"))
            } else {
                ListResult.Ok(JsonParsers.parseMessages(r.body, session.userId))
            }
        } catch (e: Exception) {
            // Any exception maps to status 0, keeping it apart from HTTP statuses.
            ListResult.Err(0, e.message ?: "网络错误")
        }
    }

    /** 频道动态拉取。 */
    fun loadChannelPosts(channelId: String): Pair<ListResult, JsonParsers.ChannelTimeline?> {
        // Every failure pairs Err with a null timeline.
        val session = store.getSession() ?: return ListResult.Err(401, "未登录") to null
        return try {
            // The channel id is part of the path, so it is percent-encoded.
            val enc = URLEncoder.encode(channelId, StandardCharsets.UTF_8.name())
            val r = api.request("GET", "/v1/channels/$enc/posts?limit=50", token = session.token)
            if (!r.ok) ListResult.Err(r.status, JsonParsers.errorOf(r.body, "加载频道失败")) to null
            else {
                val timeline = JsonParsers.parseChannelPosts(r.body, channelId, session.userId)
                ListResult.Ok(timeline.messages) to timeline
            }
        } catch (e: Exception) { ListResult.Err(0, e.message ?: "网络错误") to null }
    }
}
