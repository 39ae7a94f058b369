/*
 * Builds and keeps current the chat list for the signed-in account. It fetches dialogs, channels,
 * friend requests and system summaries over HTTP, merges them through DialogList, saves them in
 * LocalStore and reads the stored rows back as the result. Later passes change that list in place:
 * friend sync upgrades or demotes direct chats against the friend table, the system and
 * friend-request rows refresh on their own, a MAM peek writes recent archived messages into
 * previews, and enrichNames fills names from the PeerNames roster. Most suspend methods capture
 * the session token first and check it again after network or disk work, dropping results once the
 * account has changed.
 */
package im.qilin.app.data

import im.qilin.app.crypto.OmemoService
import im.qilin.app.data.local.LocalStore
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 拉会话列表/缓存/MAM 追新/好友快照/名称补全。 */
class DialogRepository(
    internal val api: ApiClient,
    internal val store: SessionStore,
    internal val local: LocalStore? = null,
    private val xmppProvider: () -> im.qilin.xmpp.XmppSession? = { null },
    /** MAM 追新里解密离线期间的回包用 */
    private val omemo: OmemoService? = null,
    private val peers: PeerNames? = null,
) {
    // Outcome of a dialog load: Ok carries the merged list, Err carries an HTTP status and a
    // message, and Stale marks a result discarded because the token changed. Err uses status 0
    // when an exception was thrown and 401 when there is no token.
    sealed class LoadResult {
        data class Ok(val dialogs: List<DialogDto>, val fromCache: Boolean = false) : LoadResult()
        data class Err(val status: Int, val message: String) : LoadResult()
        // 等待网络结果期间 token 失效。
        data object Stale : LoadResult()
    }

    // Returns cached dialogs that can serve as forward targets, read on the IO dispatcher. It is
    // empty when there is no session, no local store or a blank jid.
    suspend fun forwardCandidates(): List<DialogDto> {
        val jid = store.session?.jid ?: return emptyList()
        val db = local ?: return emptyList()
        return withContext(Dispatchers.IO) {
            // The saved row is kept whatever its kind, the system, announcement and friend-request
            // ids are dropped, and every other row must be a chat or group. Rows for the account
            // itself are then removed.
            val cached = if (jid.isBlank()) emptyList() else db.loadDialogMetas(jid)
            // 只保留收藏与普通单聊/群聊作为转发目标。
            DialogList.withoutSelf(cached.filter { dialog ->
                when (dialog.id) {
                    "saved" -> true
                    "system", "announce", "friend-requests" -> false
                    else -> dialog.kind == "chat" || dialog.kind == "group"
                }
            }, jid)
        }
    }

    /** 读当前账号缓存的会话列表；无登录态或无本地库时为空。 */
    suspend fun loadCached(): List<DialogDto> {
        val jid = store.session?.jid ?: return emptyList()
        val db = local ?: return emptyList()
        return withContext(Dispatchers.IO) {
            // A blank jid returns an empty list without querying the store; otherwise the
            // two-argument loadCached reads the rows.
            if (jid.isBlank()) emptyList() else loadCached(db, jid)
        }
    }

    suspend fun loadDialogs(): LoadResult {
        // The token is read once here, so the private overload works with a single captured value.
        val token = store.session?.token ?: return LoadResult.Err(401, "未登录")
        return loadDialogs(token)
    }

    /** 用调用方捕获的 token 拉取。 */
    private suspend fun loadDialogs(token: String): LoadResult {
        if (token.isBlank()) return LoadResult.Err(401, "未登录")
        return try {
            // The four GETs run concurrently on IO, and coroutineScope waits for all of them. If
            // one throws, the scope fails and the exception reaches the catch below as Err with
            // status 0.
            val (dRes, cRes, fRes, sRes) = coroutineScope {
                val dialogsCall = async(Dispatchers.IO) { api.request("GET", "/v1/dialogs", token = token) }
                val channelsCall = async(Dispatchers.IO) { api.request("GET", "/v1/channels", token = token) }
                val friendsCall = async(Dispatchers.IO) { api.request("GET", "/v1/friend-requests", token = token) }
                val systemCall = async(Dispatchers.IO) { api.request("GET", "/v1/system", token = token) }
                Quad(dialogsCall.await(), channelsCall.await(), friendsCall.await(), systemCall.await())
            }
            // Only the dialogs request is required. A failed channel, friend-request or system
            // call just leaves its part out of the merge.
            if (!dRes.ok) {
                return LoadResult.Err(dRes.status, JsonParsers.errorOf(dRes.body, "加载会话失败"))
            }
            val dialogs = JsonParsers.parseDialogs(dRes.body).toMutableList()
            if (cRes != null && cRes.ok) {
                dialogs.addAll(JsonParsers.parseChannels(cRes.body))
            }
            // A failed friend-request call counts as zero pending. The count still travels inside
            // the system bundle even when the system request failed.
            val pending = if (fRes != null && fRes.ok) JsonParsers.parseFriendIncomingCount(fRes.body) else 0
            val sys = if (sRes != null && sRes.ok) {
                JsonParsers.parseSystemBundle(sRes.body, pending)
            } else DialogList.SystemBundle(null, null, pending)
            LoadResult.Ok(DialogList.merge(dialogs, sys))
        } catch (e: Exception) {
            LoadResult.Err(0, e.message ?: "网络错误")
        }
    }

    /** HTTP 拉取后在 IO 上落盘，再以库里的列表为准返回。 */
    suspend fun loadDialogsAndPersist(): LoadResult = withContext(Dispatchers.IO) {
        val startedSession = store.session ?: return@withContext LoadResult.Err(401, "未登录")
        val startedToken = startedSession.token
        // The private overload is given the token captured here, so the comparison below checks
        // exactly the token the requests used.
        val result = loadDialogs(startedToken)
        // token 变了说明会话已切换，结果作废。
        if (store.session?.token != startedToken) return@withContext LoadResult.Stale
        // Err results pass through unchanged, but only after the staleness check, so a stale error
        // is reported as Stale.
        if (result !is LoadResult.Ok) return@withContext result

        val jid = startedSession.jid
        val db = local
        // Without a jid or a local store nothing is saved, and the network list comes back minus
        // the account's own chats.
        if (jid.isBlank() || db == null) {
            return@withContext LoadResult.Ok(DialogList.withoutSelf(result.dialogs, jid))
        }
        // The order matters: self chats are cleared before saving, and MUC rows are repaired and
        // duplicate direct chats collapsed afterwards, so the read-back below sees the cleaned
        // rows.
        db.dropSelfChats(jid)
        db.saveDialogs(jid, DialogList.withoutSelf(result.dialogs, jid))
        db.repairMucChats(jid)
        db.collapseDuplicateDirectChats(jid)
        val cached = db.loadDialogMetas(jid)
        if (cached.isNotEmpty()) {
            // Fixed and system rows are removed, except the saved row, and then re-added from the
            // cached system bundle, so merge places each of them exactly once.
            val fromFriends = cached.filterNot { DialogList.isFixedOrSystem(it) && it.kind != "saved" }
            val merged = DialogList.merge(fromFriends, emptySystemFrom(cached))
            return@withContext LoadResult.Ok(DialogList.withoutSelf(merged, jid))
        }
        // If the store is still empty after saving, the method falls back to the network list.
        LoadResult.Ok(DialogList.withoutSelf(result.dialogs, jid))
    }

    /** 刷新好友申请提示行的计数与预览，并持久化到当前账号的会话缓存。 */
    suspend fun refreshFriendBooth(current: List<DialogDto>): List<DialogDto>? =
        withContext(Dispatchers.IO) {
            // Returns null when there is no session, the request fails or throws, the body yields
            // no count, the token has changed, or there is no list to update.
            val startedSession = store.session ?: return@withContext null
            val startedToken = startedSession.token
            val pending = runCatching {
                val result = api.request("GET", "/v1/friend-requests", token = startedToken)
                if (result.ok) JsonParsers.parseFriendIncomingCount(result.body) else null
            }.getOrNull() ?: return@withContext null

            // HTTP 完成后 token 发生替换时不能把旧账号计数写进新账号。
            val session = store.session
            if (session?.token != startedToken) return@withContext null
            // For example, a pending count of 3 gives the preview "3 条待处理". The same count becomes
            // the row's unread badge.
            val preview = if (pending > 0) "$pending 条待处理" else "没有新的申请"
            val jid = startedSession.jid
            if (jid.isNotBlank()) local?.applyFriendBooth(jid, pending, preview)
            // An empty current list falls back to the cache. Only the row with id friend-requests
            // is rewritten, so a list without that row comes back unchanged but still non-null.
            val base = if (current.isEmpty()) loadCached() else current
            if (base.isEmpty()) return@withContext null
            base.map { item ->
                if (item.id == "friend-requests") item.copy(last = preview, unread = pending) else item
            }
        }

    /** 独立刷新系统消息/系统公告摘要卡片，并持久化到当前账号的会话缓存。 */
    suspend fun refreshSystem(current: List<DialogDto>): List<DialogDto>? =
        withContext(Dispatchers.IO) {
            val startedSession = store.session ?: return@withContext null
            val startedToken = startedSession.token
            // A thrown request becomes null through runCatching, so the card refresh never
            // propagates a network error.
            val result = runCatching {
                api.request("GET", "/v1/system", token = startedToken)
            }.getOrNull() ?: return@withContext null
            if (!result.ok) return@withContext null
            val session = store.session
            if (session?.token != startedToken) return@withContext null

            // Each part present in the bundle becomes a row with a fixed title and kind. A blank
            // preview is replaced by that row's placeholder.
            val bundle = JsonParsers.parseSystemBundle(result.body)
            val message = bundle.message?.let {
                systemRow(
                    src = it,
                    title = "系统消息",
                    placeholder = "暂无系统消息",
                    kind = "chat",
                )
            }
            val announcement = bundle.announcement?.let {
                systemRow(
                    src = it,
                    title = "系统公告",
                    placeholder = "暂无公告",
                    kind = "channel",
                )
            }
            val jid = startedSession.jid
            // Both rows are written to the store before the in-memory list is touched, so the
            // cache reflects them even if the method later returns null.
            if (jid.isNotBlank()) {
                message?.let { local?.applySystemPreview(jid, it) }
                announcement?.let { local?.applySystemPreview(jid, it) }
            }

            val base = if (current.isEmpty()) loadCached() else current
            val next = base.toMutableList()
            // Null when there is nothing to show at all. Otherwise a list is returned only if
            // painting changed a row.
            if (next.isEmpty() && message == null && announcement == null) return@withContext null
            // The operator `or` does not short-circuit, so the announcement is painted even after
            // the message row has already changed the list.
            val changed = next.paint(message) or next.paint(announcement)
            if (changed) next.toList() else null
        }

    /**
     * 把系统行写进列表：没有就插到好友申请行之后，已有就原地更新；
     * 内容没变时返回 false，调用方据此不复制列表。
     */
    private fun MutableList<DialogDto>.paint(item: DialogDto?): Boolean {
        // A null row means that part of the bundle was absent, so the list is left as it is.
        item ?: return false
        val index = indexOfFirst { it.id == item.id }
        if (index < 0) {
            val friendRequestIndex = indexOfFirst { it.id == "friend-requests" }
            // A missing row goes right after the friend-request row. With no such row,
            // friendRequestIndex is -1 and the row goes to index 0; with friend-requests at index
            // 2, it goes to index 3.
            add((friendRequestIndex + 1).coerceAtLeast(0).coerceAtMost(size), item)
            return true
        }
        val previous = this[index]
        // The existing id and peer are kept, title, kind and preview fields come from the new row,
        // and the two trailing positional flags are forced to true.
        val repainted = previous.copy(
            previous.id,
            item.title,
            item.kind,
            previous.peer,
            item.last,
            item.lastAt,
            item.lastFrom,
            item.unread,
            true,
            true,
        )
        // Data-class equality detects a repaint that changes nothing, so an unchanged row leaves
        // the list untouched.
        if (repainted == previous) return false
        this[index] = repainted
        return true
    }

    // Copies a parsed system entry with the given title and kind, keeping its id, peer, time,
    // sender and unread count. It sets the same two trailing flags to true as paint does.
    private fun systemRow(
        src: DialogDto,
        title: String,
        placeholder: String,
        kind: String,
    ): DialogDto = src.copy(
        src.id,
        title,
        kind,
        src.peer,
        src.last.ifBlank { placeholder },
        src.lastAt,
        src.lastFrom,
        src.unread,
        true,
        true,
    )

    /**
     * 拉完整好友表 → 与本地会话按 bare JID 对齐：
     *  - 会话没了的好友 → 补回会话行；
     *  - 会话是陌生人形态 → 就地升级成好友形态（title/avatar/peer/不再挂陌生标记）；
     *  - 好友表里已没有对方 → 会话收回陌生人形态（不删历史）。
     * 返回形态确有变化的新列表，否则 null。
     */
    suspend fun syncFriends(current: List<DialogDto>): List<DialogDto>? = withContext(Dispatchers.IO) {
        // Returns null when there is no session or the friend table could not be fetched. An empty
        // table still runs, and every non-self chat is then marked as a stranger.
        val startedSession = store.session ?: return@withContext null
        val rows = loadFriendRows() ?: return@withContext null
        // 请求成功后把好友资料记入名册并标记新鲜。
        for (friend in rows) {
            peers?.rememberFriend(friend.jid, friend.displayName, friend.avatar, friend.planKey, friend.suspended)
        }
        peers?.markFriendsFresh()
        // Any friend or dialog whose bare key equals the account's own is skipped, both here and
        // in the stranger pass.
        val selfKey = bareKey(startedSession.jid)
        val base = if (current.isEmpty()) loadCached() else current
        val next = base.toMutableList()
        var changed = false
        for (friend in rows) {
            val key = bareKey(friend.jid)
            if (key.isBlank() || key == selfKey) continue
            // A friend matches the first non-system chat whose peer or id has the same bare key.
            // For example, the peer "Bob@Host/phone" gives "bob@host".
            val dialogIndex = next.indexOfFirst {
                it.kind == "chat" && !it.system &&
                    (bareKey(it.peer) == key || bareKey(it.id) == key)
            }
            // 注销状态按好友关系记录，不论会话行是否还在。
            peers?.noteSuspended(friend.jid, friend.suspended)
            if (dialogIndex >= 0) {
                val dialog = next[dialogIndex]
                // A blank peer is filled from the friend's jid in both the suspended branch and
                // the upgrade branch.
                val peer = dialog.peer.ifBlank { friend.jid }
                if (friend.suspended) {
                    // 注销账号：标题改为已注销，清空头像与等级。
                    val downgraded = dialog.copy(
                        title = "已注销账号",
                        peer = peer,
                        avatar = "",
                        planKey = "",
                        stranger = false,
                    )
                    // Only a real difference marks a change, so repeated syncs over an already
                    // downgraded row stay no-ops.
                    if (downgraded != dialog) {
                        next[dialogIndex] = downgraded
                        changed = true
                    }
                    continue
                }
                // 升级：可信标题/头像（没有就沿用旧的）+ 补 peer + 脱陌生形态。会话预览不碰。
                val newTitle = DialogList.preferDisplayTitle(friend.displayName, dialog.title)
                // An avatar already on the row wins over the roster's, while preferDisplayTitle
                // chooses between the friend's name and the current title.
                val newAvatar = dialog.avatar.ifBlank { friend.avatar }
                val newPlan = DialogList.mergePlan(dialog.planKey, friend.planKey)
                // A row is rewritten if any of the five fields would differ or if it is still
                // flagged as a stranger.
                if (newTitle != dialog.title || newAvatar != dialog.avatar ||
                    peer != dialog.peer || dialog.stranger || newPlan != dialog.planKey
                ) {
                    next[dialogIndex] = dialog.copy(
                        title = newTitle, peer = peer, avatar = newAvatar,
                        planKey = newPlan, stranger = false,
                    )
                    changed = true
                }
            } else {
                // 行被删了但好友还在：按"偏小 id 在先"重建 chat-min-max（自己 id 来自会话）
                val dialogId = friendDialogId(startedSession.userId, friend.id) ?: friend.jid
                // Nothing is added when a row with that id already exists, for example one whose
                // peer key did not match in the loop above.
                if (next.any { it.id == dialogId }) continue
                if (friend.suspended) {
                    next += DialogDto(
                        id = dialogId,
                        title = "已注销账号",
                        kind = "chat",
                        peer = friend.jid,
                        stranger = false,
                    )
                } else {
                    next += DialogDto(
                        id = dialogId,
                        title = friend.displayName.ifBlank { "会话" },
                        kind = "chat",
                        peer = friend.jid,
                        avatar = friend.avatar,
                        planKey = DialogList.mergePlan("", friend.planKey),
                        stranger = false,
                    )
                }
                changed = true
            }
        }
        // 按好友表重算单聊的陌生人标记（行不删，历史保留）。
        val friendKeys = rows.map { bareKey(it.jid) }.filter { it.isNotBlank() }.toSet()
        for (i in next.indices) {
            val dialog = next[i]
            if (dialog.kind != "chat" || dialog.system) continue
            val dkey = bareKey(dialog.peer.ifBlank { dialog.id })
            if (dkey.isBlank() || dkey == selfKey) continue
            val isStranger = dkey !in friendKeys
            if (dialog.stranger != isStranger) {
                next[i] = dialog.copy(stranger = isStranger)
                changed = true
            }
        }
        // 无变化且合并未产生新列表时返回 null。
        val collapsed = DialogList.withoutSelf(DialogList.collapseDirectChats(next), startedSession.jid)
        if (!changed && collapsed === next) return@withContext null
        // This token check guards the disk writes; the later one guards the list that is returned.
        if (store.session?.token != startedSession.token) return@withContext null
        val jid = startedSession.jid
        if (jid.isNotBlank()) {
            local?.dropSelfChats(jid)
            local?.saveDialogs(jid, collapsed, true)
            local?.collapseDuplicateDirectChats(jid)
        }
        // 落盘后再核对 token，会话已切换则丢弃结果。
        val currentSession = store.session
        if (currentSession?.token != startedSession.token) return@withContext null
        collapsed
    }

    /**
     * 按已知 peer 就地改写会话的陌生人标记（不重拉好友表）。
     * 只在确有变化时写盘。
     */
    suspend fun noteFriend(jid: String, friend: Boolean) {
        // Only non-system direct chats whose peer, id, or id fallback has the jid's bare key are
        // touched. A friend value of true clears the stranger flag and false sets it. The cached
        // list is used, not any in-memory list, and nothing is written when no row changes.
        withContext(Dispatchers.IO) {
            val startedSession = store.session ?: return@withContext
            val startedJid = startedSession.jid ?: return@withContext
            val db = local ?: return@withContext
            val key = bareKey(jid)
            if (key.isBlank()) return@withContext
            val next = loadCached().toMutableList()
            var changed = false
            for (i in next.indices) {
                val dialog = next[i]
                if (dialog.kind != "chat" || dialog.system) continue
                val dkey = bareKey(dialog.peer.ifBlank { dialog.id })
                val did = bareKey(dialog.id)
                if (dkey != key && did != key) continue
                if (dialog.stranger != !friend) {
                    next[i] = dialog.copy(stranger = !friend)
                    changed = true
                }
            }
            if (changed) {
                db.saveDialogs(startedJid, next, true)
            }
        }
    }

    /** 好友表里补齐会话需要的字段 */
    private data class FriendRow(
        val id: String,
        val jid: String,
        val displayName: String,
        val avatar: String,
        val planKey: String,
        val suspended: Boolean,
    )

    private data class Quad<A, B, C, D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D,
    )

    /** 无登录态或请求失败返回 null；响应里没有好友数组时返回空表。 */
    private fun loadFriendRows(): List<FriendRow>? {
        /**
         * Reads the token directly, so this must run inside a caller that has already checked the
         * session.
         */
        val token = store.session?.token ?: return null
        val result = runCatching { api.request("GET", "/v1/friends", token = token) }.getOrNull()
            ?: return null
        if (!result.ok) return null
        /**
         * A body that is not a JSON object, or one without a friends array, yields an empty list
         * rather than null.
         */
        val arr = runCatching { JSONObject(result.body).optJSONArray("friends") }.getOrNull()
            ?: return emptyList()
        val out = ArrayList<FriendRow>(arr.length())
        for (i in 0 until arr.length()) {
            val it = arr.optJSONObject(i) ?: continue
            // The jid falls back to the peer field, and entries with neither are skipped. The
            // display name falls back to the title field.
            val jid = it.optString("jid").takeIf { it.isNotBlank() } ?: it.optString("peer")
            if (jid.isBlank()) continue
            out += FriendRow(
                id = it.optString("id"),
                jid = jid,
                displayName = it.optString("displayName").ifBlank { it.optString("title") },
                avatar = it.optString("avatar"),
                planKey = it.optString("planKey"),
                suspended = it.optBoolean("suspended", false),
            )
        }
        return out
    }

    /** 当前登录态的 token */
    fun accountToken(): String? = store.session?.token

    // A blank jid is reported as null, the same as having no session.
    fun accountJid(): String? = store.session?.jid?.takeIf { it.isNotBlank() }

    /** 后台持久化已富化的会话列表 */
    suspend fun persistEnriched(dialogs: List<DialogDto>, token: String?, jid: String?) {
        // The write is skipped when the token or jid is blank, the token no longer matches the
        // session, or there is no local store. Otherwise it goes to the three-argument
        // persistEnriched.
        withContext(Dispatchers.IO) {
            // 登录态已切换时不落盘。
            if (token.isNullOrBlank() || jid.isNullOrBlank()) return@withContext
            if (store.session?.token != token) return@withContext
            val db = local ?: return@withContext
            persistEnriched(token, jid, dialogs)
        }
    }

    /**
     * 用名册补全会话的标题、预览发送者、头像和等级。
     */
    fun enrichNames(dialogs: List<DialogDto>): List<DialogDto> {
        // Without a roster the input list is returned as it is.
        val peers = peers ?: return dialogs
        // 先收录会话里出现过的 id→名，供预览前缀反填用
        peers.rememberDialogs(dialogs)
        peers.refreshFromFriends()
        peers.fetchMissingProfiles(dialogs)
        val mapped = dialogs.map { dialog ->
            if (dialog.system || dialog.kind == "saved" || dialog.id == "friend-requests") {
                dialog
            } else {
                val peer = dialog.peer.ifBlank { dialog.id }
                // Only direct chats can be suspended; groups always keep their avatar and plan.
                val suspended = dialog.kind == "chat" && peers.isSuspended(peer)
                val lastFrom = dialog.lastFrom
                val title = peers.enrichTitle(dialog)
                // A blank sender and the self label "你" are kept literally; any other sender name
                // is resolved through the roster.
                val lastFromText = if (lastFrom.isBlank() || lastFrom == "你") lastFrom
                else peers.enrichPreviewFrom(lastFrom)
                // 头像留空时走名册兜底
                val avatar =
                    if (suspended) ""
                    else dialog.avatar.ifBlank { peers.resolveAvatar(peer) }
                // 等级走名册兜底；名册没有记录时保留原档位。
                val plan = if (dialog.kind == "chat" && !dialog.system && !suspended)
                    peers.planOf(peer) else null
                // A suspended chat clears its plan, a missing roster record keeps dialog.planKey,
                // and a blank roster plan becomes "free". For example, planOf returning "" gives
                // "free".
                val planKey =
                    if (suspended) ""
                    else if (plan == null) {
                        dialog.planKey
                    } else {
                        plan.ifBlank { "free" }
                    }
                // Rows with no field change keep their original instance.
                if (
                    title != dialog.title || lastFromText != dialog.lastFrom ||
                    avatar != dialog.avatar || planKey != dialog.planKey
                ) {
                    dialog.copy(
                        title = title,
                        lastFrom = lastFromText,
                        avatar = avatar,
                        planKey = planKey,
                    )
                } else dialog
            }
        }
        // 补全后的结果再收录一次
        peers.rememberDialogs(mapped)
        return mapped
    }

    /**
     * 只预读 MAM 最近 40 条，写入本地预览与消息后返回合并后的列表。
     */
    suspend fun mamPeekRefresh(dialogs: List<DialogDto>, token: String): List<DialogDto> = withContext(Dispatchers.IO) {
        val startedSession = store.session ?: return@withContext dialogs
        // Any failed precondition returns the input list unchanged: a token mismatch, no XMPP
        // session, a blank jid or no local store.
        if (token.isBlank() || startedSession.token != token) return@withContext dialogs
        val xmpp = xmppProvider() ?: return@withContext dialogs
        val jid = startedSession.jid
        if (jid.isBlank()) return@withContext dialogs
        val db = local ?: return@withContext dialogs
        if (store.session?.token != token) return@withContext dialogs

        val baseDialogs = dialogs
        // Only ordinary chats and groups can receive archived messages; the system, saved and
        // friend-request rows are left out.
        val mutated = baseDialogs.filter { dialog ->
            !dialog.system && dialog.id != "friend-requests" && dialog.id != "saved" &&
                (dialog.kind == "chat" || dialog.kind == "group")
        }.toMutableList()
        // Messages are processed oldest first, so the last preview written for a dialog is its
        // newest message.
        for (chat in xmpp.mamRecent(40).sortedBy { it.stamp }) {
            // 每条写库前都核对账号仍是当前账号。
            if (store.session?.token != token) return@withContext dialogs
            val dialogId = chat.dialogId
            if (dialogId.isBlank()) continue
            // A message matches a dialog by id, peer or room jid, ignoring case.
            val index = mutated.indexOfFirst { dialog ->
                val peerKey = dialog.peer.ifBlank { dialog.id }
                dialog.id.equals(dialogId, ignoreCase = true) ||
                    dialog.peer.equals(dialogId, ignoreCase = true) ||
                    XmppAddresses.roomJid(peerKey, dialog.id).equals(dialogId, ignoreCase = true)
            }
            // An unmatched id becomes a stranger direct chat and joins the working list, so later
            // messages from that peer match it. Room ids and self ids give null and are skipped.
            val dialog = mutated.getOrNull(index)
                ?: directChatFromArchive(dialogId, jid)?.also { mutated.add(it) }
                ?: continue
            // Own messages show "你". Others use the roster's name for the sender, falling back to
            // the raw fromName.
            val fromLabel = if (chat.mine) "你" else {
                val friendPeer = peers?.enrichPreviewFrom(chat.fromName).orEmpty()
                friendPeer.ifBlank { chat.fromName }
            }
            // Messages that decode returns null for, with the optional OMEMO service, are skipped
            // without any write.
            val dto = SessionRuntime.decode(
                chat,
                dialog.id,
                if (chat.mine) chat.fromName else fromLabel,
                omemo,
                jid,
            ) ?: continue
            val previewText = MessageWire.previewText(dto)
            val displayPeer = peers?.resolve(dialog.peer.ifBlank { dialog.id }).orEmpty()
            // The hint is dropped when the roster name is blank, looks like a uid or contains "@",
            // so only a readable name is stored.
            val senderNameHint = displayPeer.takeUnless { it.isBlank() || PeerNames.looksLikeUid(it) || '@' in it }
                ?: ""
            db.applyIncomingPreview(
                jid,
                dialog.id,
                previewText,
                chat.stamp,
                fromLabel,
                chat.mine,
                false,
                false,
                chat.originId,
                senderNameHint = senderNameHint,
            )
            // The message is saved after its preview, both keyed with the same originId.
            db.saveMessage(jid, dto, chat.originId)
        }
        // A final token check follows the loop, so a switch during the last write returns the
        // input list instead of reading the store.
        if (store.session?.token != token) return@withContext dialogs
        db.dropSelfChats(jid)
        db.collapseDuplicateDirectChats(jid)
        val cached = db.loadDialogMetas(jid)
        // System rows other than saved are removed and re-added once by merging with the cached
        // bundle; names are then enriched and self chats dropped.
        val list = cached.filterNot { it.system && it.kind != "saved" }
        DialogList.withoutSelf(enrichNames(DialogList.merge(list, emptySystemFrom(cached))), jid)
    }

    /** 从缓存里取系统消息、系统公告和好友申请行，供合并用 */
    internal fun emptySystemFrom(cached: List<DialogDto>): DialogList.SystemBundle {
        // The message row matches by id "system" or any system chat, and the announcement is the
        // first system channel. The pending count is the friend-request row's unread count, or 0
        // without that row.
        val msg = cached.firstOrNull { it.id == "system" || (it.system && it.kind == "chat") }
        val ann = cached.firstOrNull { it.system && it.kind == "channel" }
        val req = cached.firstOrNull { it.id == "friend-requests" }
        return DialogList.SystemBundle(
            msg,
            ann,
            req?.unread ?: 0,
        )
    }

    companion object {
        /**
         * For example, "bob@host/res" becomes "bob@host" and a stranger chat with an empty title.
         */
        fun directChatFromArchive(peer: String, selfJid: String): DialogDto? {
            val key = peer.substringBefore("/").trim()
            // Keys without "@", conference addresses and room jids return null, as do blank keys
            // and the account's own bare jid compared without case.
            if (!key.contains("@") || key.contains("@conference.") || ChatroomWire.isRoomJid(key)) return null
            val selfKey = selfJid.substringBefore("/").trim()
            if (key.isBlank() || key.equals(selfKey, ignoreCase = true)) return null
            // 归档里出现的未知单聊先按陌生人建行。
            return DialogDto(id = key, title = "", kind = "chat", peer = key, stranger = true)
        }

        /** 好友会话 id：两个账号 id 排序后 chat-<min>-<max>。 */
        fun friendDialogId(selfId: String, peerId: String): String? {
            // Both ids must parse as Long, otherwise the result is null. For example, self 42 and
            // peer 7 give "chat-7-42", the same id from either side.
            val a = selfId.toLongOrNull() ?: return null
            val b = peerId.toLongOrNull() ?: return null
            val pair = if (a <= b) a to b else b to a
            return "chat-${pair.first}-${pair.second}"
        }

        /**
         * Drops any resource after "/", then trims and lowercases, so forms that differ only in
         * case or resource compare equal.
         */
        private fun bareKey(raw: String): String =
            raw.substringBefore("/").trim().lowercase()

        /** 示例会话列表 */
        fun sampleDialogs(): List<DialogDto> {
            // Fixed demo data: two timeline rows plus system and announcement rows with the two
            // trailing flags set true, merged with zero pending requests.
            val timeline = listOf(
                DialogDto("1", "阿狸", "chat", last = "明天见面？", lastAt = "2026-11-08T10:00:00Z", unread = 2),
                DialogDto("2", "产品讨论", "group", last = "规格看了吗", lastAt = "2026-11-07T12:00:00Z", lastFrom = "你"),
            )
            val system = DialogDto("system", "系统消息", "chat", last = "暂无系统消息").let {
                it.copy(it.id, it.title, it.kind, it.peer, it.last, it.lastAt, it.lastFrom, it.unread, true, true)
            }
            val announce = DialogDto("announce", "系统公告", "channel", last = "暂无公告").let {
                it.copy(it.id, it.title, it.kind, it.peer, it.last, it.lastAt, it.lastFrom, it.unread, true, true)
            }
            return DialogList.merge(
                timeline,
                DialogList.SystemBundle(system, announce, 0),
            )
        }
    }
}
