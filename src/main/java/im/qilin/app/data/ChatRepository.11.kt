package im.qilin.app.data

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/** Session-backed view of chats: directory search and invites. */
class ChatRepository(
    private val api: ApiClient,
    private val store: SessionStore,
) {

    /**
     * 搜索联系人，支持分页。[query] 为空返回空页；[limit] 夹到 1..30；
     * [offset] ≥ 0。失败（含未登录）返回空页且 hasMore=false，不抛异常。
     */
    fun searchDirectoryPage(query: String, offset: Int = 0, limit: Int = 30): DirectoryPage {
        val token = store.session?.token ?: return DirectoryPage()
        val q = query.trim()
        if (q.isEmpty()) return DirectoryPage()
        // A limit of 100 becomes 30, and 0 or a negative limit becomes 1.
        val lim = limit.coerceIn(1, 30)
        val off = offset.coerceAtLeast(0)
        // An exception from encoding or from the request gives an empty page rather than
        // propagating.
        val res = runCatching {
            val encoded = java.net.URLEncoder.encode(q, StandardCharsets.UTF_8.name())
            api.request("GET", "/v1/directory?q=$encoded&limit=$lim&offset=$off", token = token)
        }.getOrNull() ?: return DirectoryPage()
        if (!res.ok) return DirectoryPage()
        // The name falls back from displayName to publicId, then to the jid's part before "@".
        // Entries with a blank jid are dropped after mapping.
        val people = AccountParsers.parseDirectory(res.body).map { hit ->
            InvitePerson(hit.jid, hit.displayName.ifBlank { hit.publicId }.ifBlank { hit.jid.substringBefore("@") }, publicId = hit.publicId, id = hit.id, email = hit.email, planKey = hit.planKey)
        }.filter { it.jid.isNotBlank() }
        // More pages are reported only when the server sets hasMore and this page kept at least
        // one person, so a page whose hits were all dropped for a blank jid ends paging. A body
        // that is not a JSON object counts as false.
        val hasMore = runCatching { JSONObject(res.body).optBoolean("hasMore", false) }.getOrDefault(false) && people.isNotEmpty()
        return DirectoryPage(people, hasMore)
    }

    /**
     * Server-side contact search across the directory (first page only).
     * Returns [] when logged out, the query is blank, or the request fails.
     */
    fun searchDirectory(query: String): List<InvitePerson> = searchDirectoryPage(query).people

    suspend fun inviteGroupFriends(dialogId: String, peers: List<String>): Result<List<InvitePerson>> {
        val session = store.session ?: return Result.failure(Exception("未登录"))
        if (peers.isEmpty()) return Result.failure(Exception("请选择好友"))
        return try {
            val body = JSONObject()
                .put("id", groupKey(dialogId))
                .put("peers", JSONArray(peers))
                .toString()
            val res = api.request("POST", "/v1/groups/invite", body, session.token)
            // A non-OK status returns the server's error text, or "邀请失败" when none can be read.
            if (!res.ok) return Result.failure(Exception(JsonParsers.errorOf(res.body, "邀请失败")))
            val json = JSONObject(res.body)
            val arr = json.optJSONArray("added")
            val added = buildList {
                if (arr != null) {
                    for (index in 0 until arr.length()) {
                        // Non-object entries are skipped, and entries with a blank jid are skipped
                        // below.
                        val item = arr.optJSONObject(index) ?: continue
                        val jid = item.optString("jid")
                        if (jid.isNotBlank()) {
                            add(InvitePerson(jid, item.optString("displayName").ifBlank { "成员" }))
                        }
                    }
                }
            }
            // A notice goes out only for peers the server reports in "added", not for every
            // requested peer.
            added.forEach { person ->
                val actor = session.displayName.ifBlank { session.jid.substringBefore("@") }
                announceGroupNotice(
                    dialogId,
                    "$actor邀请${person.name}加入了群聊",
                    mapOf("kind" to "member-invite", "actor" to actor, "target" to person.name),
                )
            }
            Result.success(added)
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    /**
     * 针对单个用户生成邀请链接 —— [kind] 为 `channel` 调频道、其余调群组。返回
     * [MessageWire.LinkCard]（频道 → `channel-invite`，群组 → `group-invite`）供发送卡片消息；
     * 该用户已是成员时返回 already=true。[origin] 用于拼链接。
     */
    suspend fun createPrivateInvite(
        kind: String,
        dialogId: String,
        peerJid: String,
        origin: String,
    ): Result<PrivateInvite> {
        val session = store.session ?: return Result.failure(Exception("未登录"))
        val peer = peerJid.trim()
        if (peer.isBlank()) return Result.failure(Exception("找不到该用户"))
        // Channels use the raw dialogId, while groups go through groupKey, both URL-encoded into
        // the path.
        val path = if (kind == "channel") {
            "/v1/channels/${URLEncoder.encode(dialogId, StandardCharsets.UTF_8.name())}/invites"
        } else {
            "/v1/groups/${URLEncoder.encode(groupKey(dialogId), StandardCharsets.UTF_8.name())}/invites"
        }
        return try {
            val res = api.request("POST", path, JSONObject().put("peer", peer).toString(), session.token)
            if (!res.ok) return Result.failure(Exception(JsonParsers.errorOf(res.body, "邀请失败")))
            val json = JSONObject(res.body)
            val peerJson = json.optJSONObject("peer")
            val name = peerJson?.optString("displayName").orEmpty().ifBlank { "用户" }
            val peerJidOut = peerJson?.optString("jid").orEmpty().ifBlank { peer }
            // An existing member needs no token, so success comes back with a null card.
            if (json.optBoolean("already")) return Result.success(PrivateInvite(peerJidOut, name, already = true, card = null))
            val token = json.optString("token")
            if (token.isBlank()) return Result.failure(Exception("邀请失败"))
            val title = json.optString("title").ifBlank { if (kind == "channel") "频道" else "群聊" }
            val origin0 = origin.trimEnd('/')
            val card = if (kind == "channel") {
                MessageWire.LinkCard(
                    kind = "channel-invite",
                    url = origin0 + json.optString("path").ifBlank { "/i/$token" },
                    title = title,
                    description = json.optString("about"),
                    image = json.optString("avatar"),
                    channelId = json.optString("channelId").ifBlank { dialogId },
                    inviteToken = token,
                    subscriberCount = json.optInt("subscriberCount", 0),
                    joined = false,
                )
            } else {
                MessageWire.LinkCard(
                    kind = "group-invite",
                    url = origin0 + json.optString("path").ifBlank { "/gi/$token" },
                    title = title,
                    description = json.optString("about"),
                    image = json.optString("avatar"),
                    groupId = json.optString("groupId").ifBlank { dialogId },
                    inviteToken = token,
                    memberCount = json.optInt("memberCount", 0),
                    joined = false,
                )
            }
            Result.success(PrivateInvite(peerJidOut, name, already = false, card = card))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 频道设置：开关是否允许留言（commentsEnabled）。 */
    fun setChannelCommentsEnabled(dialogId: String, enabled: Boolean): Result<Boolean> {
        val session = store.session ?: return Result.failure(Exception("未登录"))
        return runCatching {
            val body = JSONObject().put("id", dialogId).put("commentsEnabled", enabled)
            val res = api.request("PATCH", "/v1/channels", body.toString(), session.token)
            // runCatching is inline, so this return leaves the whole function with the failure as
            // is, and it is not wrapped again.
            if (!res.ok) return Result.failure(Exception(JsonParsers.errorOf(res.body, "设置失败")))
            val json = JSONObject(res.body)
            // If the reply has no commentsEnabled, the requested value is echoed. If the key is
            // present but not a boolean, the result is true.
            Result.success(if (json.has("commentsEnabled")) json.optBoolean("commentsEnabled", true) else enabled)
        }.getOrElse { Result.failure(it) }
    }

    /** 群组/频道设置：是否允许普通成员邀请新人（membersCanInvite）。 */
    fun setMembersCanInvite(kind: String, dialogId: String, enabled: Boolean): Result<Boolean> {
        val session = store.session ?: return Result.failure(Exception("未登录"))
        val path = if (kind == "channel") "/v1/channels" else "/v1/groups"
        val id = if (kind == "channel") dialogId else groupKey(dialogId)
        return runCatching {
            val res = api.request("PATCH", path, JSONObject().put("id", id).put("membersCanInvite", enabled).toString(), session.token)
            if (!res.ok) return Result.failure(Exception(JsonParsers.errorOf(res.body, "设置失败")))
            // No echo fallback here: if the reply lacks membersCanInvite, the result is false.
            Result.success(JSONObject(res.body).optBoolean("membersCanInvite"))
        }.getOrElse { Result.failure(it) }
    }

}
