package im.qilin.app.data

import im.qilin.app.data.local.LocalStore
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class ChatRepository(private val api: ApiClient, private val store: SessionStore, private val local: LocalStore? = null) {

    suspend fun sideMedia(dialogId: String, tab: String, offset: Int): SideMediaPage {
        val me = store.session ?: return SideMediaPage()
        // A negative offset is treated as 0 for both the server and local paging.
        val off = offset.coerceAtLeast(0)
        val lim = 30
        // At most 2000 local messages are scanned. For room JIDs only recent history counts, and
        // duplicate ids are collapsed before sorting newest first.
        val mine = (local?.loadMessages(me.jid, dialogId, 2000) ?: emptyList())
            .asSequence()
            .filter { !ChatroomWire.isRoomJid(dialogId) || ChatroomWire.isRecentHistory(it.createdAt) }
            .mapNotNull { asSide(it, tab) }
            .distinctBy { it.id }
            .toList()
            .sortedByDescending { it.createdAt }
        // 非链接标签：本地无结果或聊天室会话时改从服务端分页读取，并以本地条目补全字段。
        if (tab != "links" && (mine.isEmpty() || ChatroomWire.isRoomJid(dialogId))) {
            // The "links" tab never reaches this branch and is always paged from local entries.
            return try {
                // The dialog id can contain characters such as "@", so it is encoded before going
                // into the query.
                val enc = URLEncoder.encode(dialogId, StandardCharsets.UTF_8.name())
                val r = api.request("GET", "/v1/chats/media?peer=$enc&tab=$tab&limit=$lim&offset=$off", token = me.token)
                // A failed response yields an empty page and does not fall back to the local list.
                if (!r.ok) return SideMediaPage()
                val j = JSONObject(r.body)
                val arr = j.optJSONArray("items") ?: return SideMediaPage()
                // Local entries fill the name and thumbnail when the server leaves them blank.
                // Title, artist and originId come only from local.
                val localById = mine.associateBy { it.id }
                val items = (0 until arr.length()).mapNotNull { i ->
                    val it = arr.optJSONObject(i) ?: return@mapNotNull null
                    val id = it.optString("id")
                    val base = localById[id]
                    SideMedia(
                        id,
                        it.optString("kind"),
                        it.optString("name").ifBlank { base?.name ?: "" },
                        it.optString("mime"),
                        it.optLong("size"),
                        it.optLong("durationMs"),
                        it.optString("thumbObjectId").ifBlank { base?.thumbObjectId ?: "" },
                        base?.title ?: "",
                        base?.artist ?: "",
                        it.optString("createdAt"),
                        originId = base?.originId ?: "",
                    )
                }
                // hasMore is trusted only when this page returned items. Otherwise a server that
                // keeps reporting hasMore on an empty page would make the caller request the next
                // page forever.
                SideMediaPage(items, j.optBoolean("hasMore") && items.isNotEmpty())
            } catch (_: Throwable) {
                SideMediaPage()
            }
        }
        val items = mine.drop(off).take(lim)
        // A worked example: off=30 with 55 local entries gives 25 items, and 30+25=55 is not less
        // than 55, so there are no more pages.
        return SideMediaPage(items, off + items.size < mine.size)
    }

    // 加入群聊并返回群信息
    suspend fun joinGroup(dialogId: String): Result<GroupMeta> {
        val me = store.session ?: return Result.failure(Exception("未登录"))
        return try {
            val r = api.request("POST", "/v1/groups/join", JSONObject().put("id", groupKey(dialogId)).toString(), me.token)
            if (!r.ok) return Result.failure(Exception(JsonParsers.errorOf(r.body, "加入群聊失败")))
            val j = JSONObject(r.body)
            val ok = j.optBoolean("public", false)
            val meta = GroupMeta(true, ok, j.optInt("memberCount", 0), j.optString("title"), j.optBoolean("admin", false) || j.optBoolean("canManage", false))
            // The joined dialog is recorded locally before any join notice is announced.
            ensureJoined(dialogId, "group", dialogId)
            // 新建成员关系(201)时发送入群通知
            if (r.status == 201) {
                val who = me.displayName.ifBlank { me.jid.substringBefore("@") }
                announceGroupNotice(dialogId, "${who}加入群聊", mapOf("kind" to "member-join", "actor" to who))
            }
            Result.success(meta)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 解析链接信息卡：失败降级为普通链接卡(不抛错)。
    fun unfurl(url: String): MessageWire.LinkCard {
        val fallback = MessageWire.LinkCard(kind = "web", url = url)
        val me = store.session ?: return fallback
        return try {
            val r = api.request("POST", "/v1/links/unfurl", JSONObject().put("url", url).toString(), me.token)
            if (!r.ok) return fallback
            val j = JSONObject(r.body)
            val raw = j.optString("kind").ifBlank { "web" }
            // 邀请类卡片降级为普通链接卡
            if (raw == "channel-invite" || raw == "group-invite") return fallback.copy(kind = "web")
            // 未知类型归一为 web
            val kind = when (raw) {
                "web", "group", "channel" -> raw
                else -> "web"
            }
            // isPublic stays null when the key is absent, which keeps "unknown" separate from
            // false.
            MessageWire.LinkCard(
                kind = kind,
                url = j.optString("url").ifBlank { url },
                title = j.optString("title"),
                about = j.optString("about"),
                siteName = j.optString("siteName"),
                avatar = j.optString("avatar"),
                channelId = j.optString("channelId"),
                groupId = j.optString("groupId"),
                subscriberCount = j.optInt("subscriberCount"),
                memberCount = j.optInt("memberCount"),
                isPublic = if (j.has("isPublic")) j.optBoolean("isPublic") else null,
            )
        } catch (_: Throwable) {
            fallback
        }
    }

    // 将更新了链接卡片的消息写回本地存储。
    suspend fun rewriteLinkCard(msg: ChatMessageDto) {
        val me = store.session ?: return
        val jid = me.jid ?: return
        local?.saveMessage(jid, msg, msg.id)
    }

    // 好友清单：跳过已停用的账号；请求或解析失败时返回空列表
    fun listFriends(): List<InvitePerson> {
        val me = store.session ?: return emptyList()
        val r = try { api.request("GET", "/v1/friends", token = me.token) } catch (_: Throwable) { return emptyList() }
        if (!r.ok) return emptyList()
        val arr = try { JSONObject(r.body).optJSONArray("friends") } catch (_: Throwable) { null } ?: return emptyList()
        val out = ArrayList<InvitePerson>()
        for (i in 0 until arr.length()) {
            val f = arr.optJSONObject(i) ?: continue
            if (f.optBoolean("suspended")) continue
            // When "jid" is blank, the "peer" field is used instead. Entries with neither are
            // skipped.
            val jid = f.optString("jid").ifBlank { f.optString("peer") }
            if (jid.isBlank()) continue
            out.add(InvitePerson(jid, f.optString("displayName").ifBlank { jid.substringBefore("@") }, f.optString("publicId"), jsonId(f, "id"), avatar = f.optString("avatar"), planKey = f.optString("planKey")))
        }
        return out
    }

}
