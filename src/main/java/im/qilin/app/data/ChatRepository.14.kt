package im.qilin.app.data

import im.qilin.app.data.local.LocalStore
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ChatRepository(
    private val api: ApiClient,
    private val store: SessionStore,
    private val local: LocalStore? = null
) {

    suspend fun sendChannelPost(
        channelId: String,
        text: String,
        reuseId: String = "",
        link: MessageWire.LinkCard? = null
    ): SendResult {
        val session = store.getSession() ?: return SendResult.Err(401, "未登录")
        val body = text.trim()
        // Whitespace-only text is rejected because the check runs after trimming.
        if (body.isEmpty()) return SendResult.Err(400, "不能发送空消息")
        return try {
            // Encoding keeps characters like "/" in the id from splitting the path.
            val eid = URLEncoder.encode(channelId, StandardCharsets.UTF_8.name())
            // A blank reuseId gets a fresh UUID. A retry that passes the earlier id sends the post
            // under the same id.
            val id = if (reuseId.isBlank()) UUID.randomUUID().toString() else reuseId
            val reqObj = JSONObject().put("id", id).put("body", body)
            link?.let { reqObj.put("media", it.mediaJson()) }
            val reqBody = reqObj.toString()

            val resp = api.request("POST", "/v1/channels/$eid/posts", reqBody, session.token)
            if (!resp.ok) return SendResult.Err(resp.status, JsonParsers.errorOf(resp.body, "发帖失败"))
            val raw = JSONObject(resp.body)
            val parsed = JsonParsers.parseChannelPost(raw, channelId, session.userId)
            // 服务端回显缺链接卡片时补上本地的，并标记为自己发出
            val out = (if (parsed.mediaKind != "link" && link != null) link.applyTo(parsed) else parsed)
                .copy(fromMe = true)
            // Without a local store, nothing is cached and no preview is updated.
            local?.let { store ->
                store.saveMessage(session.jid, out, out.id)
                store.applyIncomingPreview(
                    session.jid,
                    channelId,
                    body,
                    out.createdAt.takeUnless(String?::isNullOrBlank) ?: Instant.now().toString(),
                    session.displayName,
                    true,
                    true,
                    true,
                    out.id
                )
            }
            SendResult.Ok(out)
        } catch (e: Exception) {
            // Status 0 marks a thrown failure, keeping it apart from real HTTP statuses.
            SendResult.Err(0, e.message ?: "网络错误")
        }
    }

    // 批量记录频道帖子可见：ids=频道消息 id，返回 map<id,count>；失败返回空。
    suspend fun recordChannelViews(channelId: String, ids: List<String>): Map<String, Int> =
        withContext(Dispatchers.IO) {
            val session = store.getSession() ?: return@withContext emptyMap()
            // Ids are trimmed, blanks are dropped and duplicates removed, keeping first-seen
            // order. An empty result skips the request.
            val cleanIds = ids.asSequence().map { it.trim() }.filter { it.isNotEmpty() }.distinct().toList()
            if (cleanIds.isEmpty()) return@withContext emptyMap()
            // Any failure yields an empty map, the same as having no session.
            runCatching {
                api.recordChannelViewsApi(
                    session.token,
                    channelId,
                    JSONArray(cleanIds),
                    "foreground"
                )
            }.getOrElse { emptyMap() }
        }

    suspend fun loadPostComments(
        channelId: String,
        postId: String,
        offset: Int = 0
    ): Result<CommentPage> = withContext(Dispatchers.IO) {
        val session = store.getSession() ?: return@withContext Result.failure(Exception("未登录"))
        val eid = URLEncoder.encode(channelId, StandardCharsets.UTF_8.name())
        val spid = URLEncoder.encode(postId, StandardCharsets.UTF_8.name())
        // A negative offset is clamped to 0.
        val safeOffset = offset.coerceAtLeast(0)
        val resp = runCatching {
            api.request("GET", "/v1/channels/$eid/posts/$spid/comments?limit=30&offset=$safeOffset", token = session.token)
        }.getOrNull() ?: return@withContext Result.failure(Exception("网络不可用"))
        // The body is parsed before the ok check so an error response can still supply its
        // message. A body that is not JSON becomes an empty object.
        val raw = runCatching { JSONObject(resp.body) }.getOrElse { JSONObject() }
        if (!resp.ok) return@withContext Result.failure(Exception(raw.optString("message").ifBlank { "评论加载失败" }))
        val arr = raw.optJSONArray("comments") ?: JSONArray()
        val comments = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { JsonParsers.parseChannelComment(it, channelId, session.userId) }
        }
        Result.success(
            CommentPage(
                comments = comments,
                commentCount = raw.optInt("commentCount", comments.count()).coerceAtLeast(0),
                hasMore = raw.optBoolean("hasMore", false) && comments.isNotEmpty()
            )
        )
    }

    suspend fun sendChannelComment(
        channelId: String,
        postId: String,
        body: String
    ): Result<CommentSent> = withContext(Dispatchers.IO) {
        postChannelComment(channelId, postId, body.trim(), null)
    }

    // 上传评论媒体后再以带 media 的评论发出
    suspend fun sendChannelCommentMedia(
        channelId: String,
        postId: String,
        body: String,
        mediaKind: String,
        bytes: ByteArray,
        mime: String,
        name: String,
        width: Int = 0,
        height: Int = 0,
        groupId: String = "",
        groupIndex: Int = -1,
        groupCount: Int = 0,
        thumbJpeg: ByteArray? = null
    ): Result<CommentSent> = withContext(Dispatchers.IO) {
        val kind = mediaKind.trim()
        val media = uploadChannelMedia(kind, channelId, bytes, mime, name, thumbJpeg)
            .getOrElse { return@withContext Result.failure(it) }
        // These puts overwrite any kind, width or height the upload returned.
        media.put("kind", kind).put("width", width).put("height", height)
        if (groupId.isNotEmpty()) {
            media.put("groupId", groupId).put("groupIndex", groupIndex).put("groupCount", groupCount)
        }
        postChannelComment(channelId, postId, body.trim(), media)
    }
}
