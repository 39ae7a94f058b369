/*
 * Connects the chat screens to four backends: the REST API (through api, using the token of
 * store.session), the on-device LocalStore, the XMPP runtime for live delivery, and OMEMO for
 * encrypting one-to-one payloads. Almost every method first reads store.session and returns an
 * empty, null or failure value when there is none. Opening a dialog (loadMessagesReconcile)
 * chooses a system, channel, chatroom or direct/group path, folds server or MAM history into the
 * local store, then hides rows below a cleared-at or auto-delete floor. Sending
 * (sendTextPreferXmpp, sendMedia) stores the row locally, delivers it over XMPP and reports it to
 * server history from the background scope. The previews and groupPinCache maps are in-memory
 * state shared by several methods.
 */
package im.qilin.app.data

import android.content.Context
import android.util.Base64
import im.qilin.app.crypto.OmemoService
import im.qilin.app.data.local.LocalStore
import im.qilin.xmpp.ForwardRef
import im.qilin.xmpp.ReplyRef
import im.qilin.xmpp.RoomProfileNotice
import im.qilin.xmpp.WireExtras
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The four trailing dependencies are optional. When local, runtime, omemo or mediaCache is null,
 * the methods that need it skip that step, return an empty or default value, or report a failure
 * instead of throwing.
 */
class ChatRepository(
    internal val api: ApiClient,
    internal val store: SessionStore,
    private val local: LocalStore? = null,
    private val runtime: SessionRuntime? = null,
    private val omemo: OmemoService? = null,
    private val mediaCache: MediaCache? = null,
) {

    /** 后台任务作用域，绑 IO 调度器。 */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Room info keyed both by full dialog id and by groupKey(id). rememberPreview and
     * resolveShortLink fill it and peekPreview reads it. In the shown code, entries are only added
     * or overwritten.
     */
    private val previews = ConcurrentHashMap<String, RoomPreview>()

    /**
     * 读取本地缓存的消息（最多 50 条）。私聊会话先归并对端消息；
     * 房间会话只保留近期历史。
     */
    suspend fun loadCached(dialogId: String): List<ChatMessageDto> {
        // With no session or no JID there is no account to read the store under, so the result is
        // empty rather than an error.
        val session = store.session ?: return emptyList()
        val jid = session.jid ?: return emptyList()
        // Canonical direct ids first pull matching peer rows into this dialog, so the read below
        // already contains them.
        if (DialogList.isCanonicalDirectId(dialogId)) {
            local?.adoptPeerMessages(jid, dialogId)
        }
        // The 50-row limit is also the size loadMessagesReconcile reloads to after a merge.
        var list = local?.loadMessages(jid, dialogId, 50) ?: emptyList()
        // Room JIDs keep only rows that ChatroomWire treats as recent history, so older cached
        // chatroom rows are dropped from the result but not from the store.
        if (ChatroomWire.isRoomJid(dialogId)) {
            list = list.filter { ChatroomWire.isRecentHistory(it.createdAt) }
        }
        return list
    }

    /**
     * 拉取会话消息。
     * 未登录 → Err(401)；网络异常 → Err(code=0)。
     */
    fun loadMessages(dialogId: String): ListResult {
        // The result is always a ListResult. A missing session gives status 401 and no request is
        // made.
        val session = store.session ?: return ListResult.Err(401, "未登录")
        return try {
            // messagesPath URL-encodes the dialog id as one path segment, so ids containing '@' or
            // '/' stay within that segment.
            val r = api.request("GET", messagesPath(dialogId), token = session.token)
            if (!r.ok) {
                // errorOf takes its text from the response body and falls back to the given
                // default message.
                ListResult.Err(r.status, JsonParsers.errorOf(r.body, "加载消息失败"))
            } else {
                // The parser receives the session's user id along with the body.
                ListResult.Ok(JsonParsers.parseMessages(r.body, session.userId))
            }
        } catch (e: Exception) {
            // Any thrown exception, such as an I/O error or a JSON error, becomes status 0.
            // Callers use 0 to tell a network failure from an HTTP status.
            ListResult.Err(0, e.message ?: "网络错误")
        }
    }

    /** 频道动态拉取。 */
    fun loadChannelPosts(channelId: String): Pair<ListResult, JsonParsers.ChannelTimeline?> {
        // The second item of the pair is the parsed timeline. It is null whenever the first item
        // is an Err.
        val session = store.session ?: return ListResult.Err(401, "未登录") to null
        return try {
            // The channel id is encoded because it is placed inside the path, not in a query.
            val enc = URLEncoder.encode(channelId, StandardCharsets.UTF_8.name())
            // Only the newest 50 posts are requested. There is no paging parameter here.
            val r = api.request("GET", "/v1/channels/$enc/posts?limit=50", token = session.token)
            // Non-2xx responses keep the server status so callers can react to specific codes.
            // loadMessagesReconcile treats 403 as a private channel.
            if (!r.ok) ListResult.Err(r.status, JsonParsers.errorOf(r.body, "加载频道失败")) to null
            else {
                val timeline = JsonParsers.parseChannelPosts(r.body, channelId, session.userId)
                // The whole timeline is returned next to its messages so callers can read role and
                // visibility flags such as canPost, joined and locked.
                ListResult.Ok(timeline.messages) to timeline
            }
        } catch (e: Exception) { ListResult.Err(0, e.message ?: "网络错误") to null }
    }


    /** Opens a dialog: marks it read, refreshes its history and reports what the screen needs to show it. */
    suspend fun loadMessagesReconcile(dialogId: String, kind: String, peerHint: String): OpenResult {
        // With no session the result is an empty OpenResult with its defaults: canPost, joined and
        // roleKnown all true.
        val session = store.session ?: return OpenResult(messages = emptyList())
        // The runtime is told which dialog is open before any loading starts.
        // runtime.setOpenDialog(null) in clearOpenDialog and deleteLocalDialog resets it.
        runtime?.setOpenDialog(dialogId)
        // The dialog is marked read locally at once, whatever the later requests return.
        local?.markDialogRead(session.jid, dialogId)
        val known = local?.getDialog(session.jid, dialogId)
        // A blank kind from the caller falls back to the stored dialog's kind. If that is also
        // unknown it becomes "", and only the id checks below can choose the channel or system
        // path.
        val chatKind = kind.ifBlank { known?.kind.orEmpty() }

        // The cache is read before branching because every path below needs it as a fallback when
        // the network gives nothing. loadCached also merges peer rows for direct ids.
        val cached = loadCached(dialogId)
        // The system thread is served from the REST system feed; it uses no MAM and no auto-delete
        // policy.
        if (dialogId == "system" || chatKind == "system") return loadSystemThread(session, dialogId, cached)

        // A dialog counts as a channel by kind, or by an id starting with "channel" when the kind
        // is unknown.
        if (chatKind == "channel" || dialogId.startsWith("channel")) {
            // The server read mark is a side effect only. Any Throwable is swallowed so a failed
            // mark never blocks opening the channel.
            try {
                val seg = URLEncoder.encode(dialogId, StandardCharsets.UTF_8.name())
                api.request("POST", "/v1/channels/$seg/read", token = session.token)
            } catch (_: Throwable) {}
            // The destructuring gives res as the ListResult and tl as the timeline, which is null
            // on error.
            val (res, tl) = loadChannelPosts(dialogId)
            // For channels the dialog id is also the policy peer. policyPeer keeps it unchanged
            // unless XmppAddresses classes it as a group.
            val policy = syncAutoDeletePolicy(dialogId, dialogId)
            // The cached preview fills the gaps when the timeline is missing or leaves fields
            // unset.
            val preview = peekPreview(dialogId)
            // A stored dialog marked locked or system keeps the channel locked even if the server
            // timeline says otherwise.
            val locked = known?.locked == true || known?.system == true
            return when (res) {
                is ListResult.Ok -> {
                    // The server page replaces the stored rows first, so the cleared floor below
                    // runs against the fresh set.
                    local?.replaceMessages(session.jid, dialogId, res.messages)
                    // With no cleared-at mark the server list is shown, or the cache when the
                    // server returned nothing. With a mark, the rows are read back from the store
                    // with the floor applied, so posts older than the mark disappear.
                    val shown = if (policy.clearedAt.isBlank()) {
                        res.messages.ifEmpty { cached }
                    } else {
                        local?.applyClearedFloor(session.jid, dialogId, policy.clearedAt) ?: emptyList()
                    }
                    // Each field prefers the server timeline, then the cached preview, then a
                    // fixed default. For example, with no timeline and no preview, joined is true
                    // and subscriberCount is 0. roleKnown is true only when a timeline arrived.
                    OpenResult(
                        messages = shown,
                        canPost = tl?.canPost == true,
                        joined = tl?.joined ?: (preview?.joined != false),
                        locked = locked || tl?.system == true || tl?.locked == true,
                        isPublic = tl?.isPublic ?: (preview?.isPublic == true || known?.isPublic == true),
                        subscriberCount = tl?.subscriberCount ?: (preview?.subscriberCount ?: 0),
                        autoDeleteHours = policy.hours,
                        clearedAt = policy.clearedAt,
                        handle = tl?.handle.orEmpty().ifBlank { preview?.handle.orEmpty() },
                        numId = tl?.numId.orEmpty().ifBlank { preview?.numId.orEmpty() },
                        channelOwner = tl?.channelOwner == true,
                        channelAdmin = tl?.channelAdmin == true,
                        membersCanInvite = tl?.membersCanInvite == true,
                        commentsEnabled = tl?.commentsEnabled != false,
                        roleKnown = tl != null,
                    )
                }
                is ListResult.Err -> {
                    // 403: a private channel the user has not been invited to.
                    val denied = res.status == 403
                    // A 403 shows nothing, not even cached posts. Other errors show the cache, cut
                    // at the cleared floor when one exists.
                    val shown = when {
                        denied -> emptyList()
                        policy.clearedAt.isNotBlank() ->
                            local?.applyClearedFloor(session.jid, dialogId, policy.clearedAt) ?: emptyList()
                        else -> cached
                    }
                    // On error posting is never allowed. roleKnown is true only for a 403, since
                    // that status itself settles the user's access.
                    OpenResult(
                        messages = shown,
                        fromCache = !denied && cached.isNotEmpty(),
                        canPost = false,
                        joined = !denied && preview?.joined != false,
                        locked = locked,
                        isPublic = !denied && (preview?.isPublic == true || known?.isPublic == true),
                        subscriberCount = preview?.subscriberCount ?: 0,
                        autoDeleteHours = policy.hours,
                        clearedAt = policy.clearedAt,
                        privateLocked = denied,
                        banner = if (denied) {
                            // The server's error text is preferred. The fixed text is used only
                            // when that message is blank.
                            res.message.ifBlank { "\u79c1\u6709\u9891\u9053\u9700\u9080\u8bf7\u624d\u80fd\u67e5\u770b" }
                        } else {
                            ""
                        },
                        handle = preview?.handle.orEmpty(),
                        numId = preview?.numId.orEmpty(),
                        roleKnown = denied,
                    )
                }
            }
        }

        // The stored dialog's peer wins over the caller's hint, because the hint may be blank or
        // stale.
        val peer = known?.peer.orEmpty().ifBlank { peerHint }
        // loadMamHistory returns an empty fold when offline or when no address resolves, so the
        // branch below falls back to the cache instead of wiping it.
        val folded = loadMamHistory(dialogId, chatKind, peer)
        val fresh = folded.messages
        // Only when MAM returned neither messages nor deletions is the cache kept as is. A fetch
        // that only deleted rows still rewrites the store.
        val shown = if (fresh.isEmpty() && folded.deletedIds.isEmpty()) {
            cached
        } else {
            // Fresh rows replace the stored ones. Deletions are then marked row by row, and the
            // list is reread with the same limit of 50 so stored state such as deleted flags
            // applies.
            local?.replaceMessages(session.jid, dialogId, fresh)
            for (id in folded.deletedIds) {
                local?.markDeleted(session.jid, id)
            }
            // Without a local store the fresh MAM rows are shown directly.
            local?.loadMessages(session.jid, dialogId, 50) ?: fresh
        }

        // Chatrooms take their floor from the room record and the stored policy only; they skip
        // the auto-delete sync and receipts.
        if (chatKind == "chatroom") {
            // The later of the room's own clear mark and the one stored locally wins.
            val roomCleared = chatroomDetails(dialogId)?.historyClearedAt.orEmpty()
            // The stored mark is read before it may be overwritten just below.
            val localCleared = local?.autoDeletePolicy(session.jid, dialogId)?.clearedAt
            // Both are ISO-8601 strings of the same form, so string order matches time order and
            // maxOf picks the later one. An empty string loses to any mark.
            val floor = maxOf(roomCleared, localCleared ?: "")
            if (floor.isNotBlank()) {
                // The floor is stored with hours 0, so a chatroom never keeps an auto-delete
                // window in the local policy.
                local?.setAutoDeletePolicy(session.jid, dialogId, floor, 0)
            }
            val floored = if (floor.isBlank()) {
                shown
            } else {
                // The store applies the floor with its last argument false. Without a store, the
                // already shown list is filtered by createdAt instead.
                local?.applyClearedFloor(session.jid, dialogId, floor, false)
                    ?: shown.filter { it.createdAt >= floor }
            }
            // Recent-history filtering applies again after the floor, matching loadCached for room
            // JIDs.
            return OpenResult(
                messages = floored.filter { ChatroomWire.isRecentHistory(it.createdAt) },
                clearedAt = floor,
            )
        }

        // The policy is fetched under the room JID for groups and under the peer or dialog id
        // otherwise; see policyPeer.
        val policy = syncAutoDeletePolicy(dialogId, policyPeer(dialogId, chatKind, peer))
        // Messages older than the auto-delete window are hidden like cleared ones.
        val expiry = if (policy.hours > 0) {
            // For example, hours = 24 gives 24 × 3600 = 86400 seconds, so expiry is the instant
            // one day before now.
            Instant.now().minusSeconds(policy.hours.toLong() * 3600).toString()
        } else {
            ""
        }
        // The floor is whichever of the cleared mark and the expiry is later. When both are blank,
        // no floor is applied and shown stays as is.
        val floor = maxOf(policy.clearedAt, expiry)
        var visible = shown
        if (floor.isNotBlank()) {
            // The list is reread from the store with the floor applied. Without a store nothing is
            // shown at all, unlike the chatroom path, which filters in memory.
            visible = local?.applyClearedFloor(session.jid, dialogId, floor, false) ?: emptyList()
            // Only notices or deleted rows are left: apply the floor again with the flag set.
            if (visible.all { it.noticeKind == "history-cleared" || it.noticeKind == "autodelete" || it.deleted }) {
                // This is the second pass, with the last argument true. It runs only when the
                // first pass left nothing but history-cleared or autodelete notices and deleted
                // rows.
                visible = local?.applyClearedFloor(session.jid, dialogId, floor, true) ?: emptyList()
            }
        }
        // Read receipts go out only for what will be displayed. They use visible, not the hidden
        // empty list chosen below.
        ackDisplayed(dialogId, chatKind, peer, visible)

        // Group meta costs a network call, so it is fetched only for dialogs that XmppAddresses
        // classes as groups.
        val meta = if (XmppAddresses.isGroup(dialogId, chatKind, peer)) fetchGroupMeta(dialogId) else null
        // A private group the user has not joined shows no messages.
        val hidden = meta != null && !meta.joined && meta.privacyKnown && !meta.isPublic
        // Without meta the dialog reports joined = true and memberCount 0. admin is true for
        // either the admin flag or canManage.
        return OpenResult(
            messages = if (hidden) emptyList() else visible,
            fromCache = fresh.isEmpty() && cached.isNotEmpty(),
            joined = meta?.joined ?: true,
            isPublic = (meta?.isPublic ?: known?.isPublic) == true,
            memberCount = meta?.memberCount ?: 0,
            admin = meta?.admin == true || meta?.canManage == true,
            canManage = meta?.canManage == true,
            muteUntil = meta?.muteUntil.orEmpty(),
            myMuteUntil = meta?.myMuteUntil.orEmpty(),
            autoDeleteHours = policy.hours,
            clearedAt = policy.clearedAt,
            privateLocked = hidden,
            banner = if (hidden) "\u79c1\u6709\u7fa4\u9700\u52a0\u5165\u540e\u624d\u80fd\u67e5\u770b" else "",
            handle = meta?.handle.orEmpty(),
            numId = meta?.numId.orEmpty(),
            membersCanInvite = meta?.membersCanInvite == true,
        )
    }


    /**
     * Returns the address the auto-delete policy is stored under on the server.
     */
    private fun policyPeer(dialogId: String, kind: String, peer: String): String {
        // For groups, use the room address when it can be resolved.
        val target = peer.ifBlank { dialogId }
        // Groups resolve to their room JID. When that fails, the raw target is used so the request
        // still has a peer.
        return if (XmppAddresses.isGroup(dialogId, kind, target)) {
            val room = XmppAddresses.roomJid(target, dialogId)
            room.ifBlank { target }
        } else {
            target
        }
    }

    /**
     * Fetches the auto-delete policy for a dialog from the server and stores it locally;
     * on failure the locally stored policy is returned.
     */
    suspend fun syncAutoDeletePolicy(dialogId: String, peer: String): AutoDeletePolicy {
        // With no session the default policy (0 hours, no cleared mark) is returned and nothing is
        // read locally.
        val session = store.session ?: return AutoDeletePolicy()
        // The kind is passed blank, so group detection here rests on the id and peer alone.
        val target = policyPeer(dialogId, "", peer)
        return try {
            val encoded = URLEncoder.encode(target, StandardCharsets.UTF_8.name())
            // The peer is URL-encoded because JIDs contain '@' and may contain '/'.
            val response = api.request("GET", "/v1/history/autodelete?peer=$encoded", token = session.token)
            if (!response.ok) {
                // A non-2xx response returns the stored policy without changing it. Missing fields
                // read as 0 hours and no mark.
                val saved = local?.autoDeletePolicy(session.jid, dialogId)
                return AutoDeletePolicy(saved?.hours ?: 0, saved?.clearedAt ?: "")
            }
            val obj = JSONObject(response.body)
            // Negative hours from the server are clamped to 0, which means auto-delete is off.
            val hours = obj.optInt("hours", 0).coerceAtLeast(0)
            val ownClearedAt = obj.optString("clearedAt")
            // The server may send two marks, clearedAt and selfClearedAt. Both take part in the
            // maximum below.
            val selfClearedAt = obj.optString("selfClearedAt")
            // The newest of the server and local cutoffs wins.
            val localClearedAt = local?.autoDeletePolicy(session.jid, dialogId)?.clearedAt ?: ""
            // Blank strings sort first, so any non-blank mark wins. For example, with clearedAt
            // blank and selfClearedAt earlier than the local mark, the local mark is kept.
            val deleteCutoff = listOf(ownClearedAt, selfClearedAt, localClearedAt).maxOrNull() ?: ""
            // Stored even when hours is 0.
            local?.setAutoDeletePolicy(session.jid, dialogId, deleteCutoff, hours)
            // The returned policy holds the same values that were just stored.
            AutoDeletePolicy(hours, deleteCutoff)
        } catch (e: Exception) {
            // On failure, fall back to the locally stored policy.
            val saved = local?.autoDeletePolicy(session.jid, dialogId)
            // Exceptions include JSON parse errors of a 2xx body, so a malformed reply also falls
            // back to the stored policy.
            AutoDeletePolicy(saved?.hours ?: 0, saved?.clearedAt ?: "")
        }
    }


 
    /**
     * 立即清理聊天记录：
     *   - [forBoth] = true：对双方生效，并把清理下限通知对端。
     *   - [forBoth] = false：仅对自己生效（scope = me）。
     * 服务器返回的 `clearedAt` 与自动清理时长一起写入本地自动清理策略。
     */
    suspend fun clearHistoryNow(
        dialogId: String,
        kind: String,
        peer: String,
        forBoth: Boolean
    ): Result<List<ChatMessageDto>> {
        // Every outcome is a Result. A missing session is a failure, not an empty list.
        val s = store.session ?: return Result.failure(Exception("未登录"))
        // Chatrooms clear through the chatroom endpoint. getString throws when clearedAt is
        // missing, and mapCatching turns that into a failure.
        if (kind == "chatroom") {
            return chatroomCall("DELETE", dialogId, "/history").mapCatching {
                val clearedAt = it.getString("clearedAt")
                // The chatroom mark is stored with hours 0, as in the chatroom branch of
                // loadMessagesReconcile.
                local?.setAutoDeletePolicy(s.jid, dialogId, clearedAt, 0)
                local?.applyClearedFloor(s.jid, dialogId, clearedAt, authoritative = false).orEmpty()
            }
        }
        // A blank peer is looked up from the stored dialog, which may still give "".
        val resolvedPeer = if (peer.isBlank()) resolvePeerJid(dialogId) else peer
        // If no send address resolves, the raw peer, or the dialog id when the peer was blank, is
        // used so the request still names a target.
        val to = XmppAddresses.resolveSendTo(dialogId, kind, resolvedPeer).ifBlank { if (peer.isBlank()) dialogId else peer }
        return try {
            // clearNow asks the server to clear at once. The same endpoint also sets hours in
            // setAutoDeleteHours.
            val body = JSONObject().put("peer", to).put("clearNow", true)
            if (!forBoth) body.put("scope", "me")
            val r = api.request("POST", "/v1/history/autodelete", body.toString(), s.token)
            if (!r.ok) return Result.failure(Exception(JsonParsers.errorOf(r.body, "清空失败")))
            val obj = JSONObject(r.body)
            // A missing server mark falls back to the current instant, so the local floor still
            // hides everything sent before the clear.
            val clearedAt = obj.optString("clearedAt").ifBlank { java.time.Instant.now().toString() }
            val existing = local?.autoDeletePolicy(s.jid, dialogId)
            val hours = existing?.hours ?: 0
            // The server's hours are preferred. Otherwise the stored hours are kept so clearing
            // does not switch auto-delete off locally.
            val clampedHours = obj.optInt("hours", hours)
            // The policy is stored before any notice is sent, so a failed notice still leaves the
            // local floor in place.
            local?.setAutoDeletePolicy(s.jid, dialogId, clearedAt, clampedHours)
            // 双向清空：把清理下限通知对端。
            if (forBoth && to.contains("@")) {
                val txId = java.util.UUID.randomUUID().toString()
                val extras = WireExtras(notice = mapOf("kind" to "history-cleared", "clearedAt" to clearedAt))
                runtime?.xmpp()?.let {
                    // awaitOnline suspends until the runtime reports online or gives up. When it
                    // returns false the notice is skipped and the clear still succeeds.
                    if (runtime?.awaitOnline() == true) {
                        val isGroup = XmppAddresses.isGroup(dialogId, kind, to)
                        // In groups the nick is the local part of the own JID, the same nick
                        // joinMuc uses in ensureJoined and loadMamHistory.
                        if (isGroup) it.sendGroupChat(to, "历史消息已清除", s.jid.substringBefore("@"), extras, txId)
                        else it.sendChat(to, "历史消息已清除", extras, txId)
                    }
                }
            }
            // The caller gets the rows still visible after the floor, or an empty list when there
            // is no store.
            val visible = local?.applyClearedFloor(s.jid, dialogId, clearedAt).orEmpty()
            Result.success(visible)
        } catch (e: Exception) { Result.failure(e) }
    }



    /**
     * Sets the auto-delete window and announces it. Returns the stored notice row, or null when
     * the target is not a JID and nothing is announced.
     */
    suspend fun setAutoDeleteHours(dialogId: String, kind: String, peer: String, hours: Int): Result<ChatMessageDto?> {
        val s = store.session ?: return Result.failure(Exception("未登录"))
        // A blank peer is resolved from the stored dialog before the send address is worked out.
        val rawPeer = peer.ifBlank { resolvePeerJid(dialogId) }
        val peerJid = XmppAddresses.resolveSendTo(dialogId, kind, rawPeer).ifBlank { if (peer.isNotBlank()) peer else dialogId }
        try {
            // Negative hours are sent as 0, which turns auto-delete off.
            val body = JSONObject().put("peer", peerJid).put("hours", hours.coerceAtLeast(0))
            val resp = api.request("POST", "/v1/history/autodelete", body.toString(), s.token)
            if (!resp.ok) return Result.failure(Exception(JsonParsers.errorOf(resp.body, "设置失败")))
            val o = JSONObject(resp.body)
            val clearedAt = o.optString("clearedAt")
            // The server's hours win over the requested value and are clamped again, since the
            // server may round or cap them.
            val h = o.optInt("hours", hours).coerceAtLeast(0)
            // The new policy is stored even when the server gives a blank clearedAt.
            local?.setAutoDeletePolicy(s.jid, dialogId, clearedAt, h)
            if (h > 0) {
                // For example, h = 2 gives a floor two hours before now. If the server's clearedAt
                // is later, that mark is used instead, so rows cleared on purpose stay hidden.
                val floor = java.time.Instant.now().minusSeconds(h.toLong() * 3600).toString()
                val effective = if (clearedAt > floor) clearedAt else floor
                local?.applyClearedFloor(s.jid, dialogId, effective, false)
            }
            // The actor name shown in the notice is the display name, or the local part of the own
            // JID when that is blank.
            val me = s.displayName.ifBlank { s.jid.substringBefore("@") }
            // The label is built only when the window is on. The off text does not use it.
            val pretty = if (h > 0) StanzaFields.autoDeleteLabel(h.toDouble()) else ""
            val text = if (h > 0) "$me 将消息设为${pretty}后自动删除" else "$me 关闭了消息自动删除"
            // Without an '@' there is no XMPP address, so the policy change stays local and no
            // notice row is saved.
            if (!peerJid.contains("@")) return Result.success(null)
            val mid = java.util.UUID.randomUUID().toString()
            val extra = WireExtras(notice = mapOf("kind" to "autodelete", "hours" to h.toString(), "actor" to me))
            val session = runtime
            val xmpp = session?.xmpp()
            val isGroup = XmppAddresses.isGroup(dialogId, kind, peerJid)
            // The notice is sent only when a runtime and client exist and awaitOnline returns
            // true. Otherwise it is skipped while the local row is still saved below.
            if (session != null && xmpp != null && session.awaitOnline()) {
                if (!isGroup) xmpp.sendChat(peerJid, text, extra, mid) else xmpp.sendGroupChat(peerJid, text, s.jid.substringBefore("@"), extra, mid)
            }
            // The notice row uses the same id as the sent stanza and is marked as the user's own.
            val dto = ChatMessageDto(id = mid, dialogId = dialogId, fromId = s.userId, fromName = me, text = text, createdAt = java.time.Instant.now().toString(), mine = true, mediaKind = "notice", noticeKind = "autodelete")
            // The message id is also the sync token, the same pattern the other local notices here
            // use.
            local?.saveMessage(s.jid, dto, mid)
            return Result.success(dto)
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    // Normalises a room id: drops a "group-" prefix and any "@domain" part.
    fun groupKey(raw: String): String {
        var id = raw.trim()
        if (id.startsWith("group-")) id = id.removePrefix("group-")
        // Everything from the first '@' on is dropped, so a room JID and a plain group id give the
        // same key.
        if (id.contains("@")) id = id.substringBefore("@")
        return id
    }

    // Caches room info of groups and channels under the dialog id and under its group key.
    fun rememberPreview(d: DialogDto) {
        // Only group and channel dialogs are cached. Other kinds return at once.
        if (d.kind != "group" && d.kind != "channel") return
        // A dialog is cached only when it carries some room info: a known joined state, public, a
        // numeric id, a handle or an about text.
        if (d.joined != null || d.isPublic || !d.numId.isNullOrBlank() || !d.handle.isNullOrBlank() || !d.about.isNullOrBlank()) {
            val preview = RoomPreview(d.isPublic, d.joined, d.title, d.about, d.handle, d.numId, d.memberCount, d.subscriberCount, d.ownerId)
            // The stored preview copies the dialog's fields as they are, including a null joined
            // value that means unknown.
            previews[d.id] = preview
            // Also cache under the normalised group key.
            val key = groupKey(d.id)
            // The second key lets peekPreview find the same preview from a "group-" id or from a
            // room JID.
            if (key.isNotBlank()) previews[key] = preview
        }
    }

    /**
     * Returns the cached room info for a dialog, or null when none was remembered.
     */
    fun peekPreview(dialogId: String): RoomPreview? {
        // An exact id hit wins. Otherwise the normalised group key is tried; a blank key gives
        // null.
        return previews[dialogId] ?: run {
            val key = groupKey(dialogId); if (key.isBlank()) null else previews[key]
        }
    }


    /**
     * Returns null only when there is no session or the group key is blank. Otherwise some
     * GroupMeta is always returned, built from the server, the preview or a closed default.
     */
    fun fetchGroupMeta(dialogId: String): GroupMeta? {
        val s = store.session ?: return null
        val peer = groupKey(dialogId)
        if (peer.isBlank()) return null
        // The preview is read once and reused for every fallback below.
        val pv = peekPreview(dialogId)
        // runCatching turns network and JSON errors into a null net result, which the fallback
        // chain below handles.
        val net = runCatching {
            val r = api.request(
                "GET",
                "/v1/groups/card?peer=" + java.net.URLEncoder.encode(peer, StandardCharsets.UTF_8.name()),
                token = s.token,
            )
            // Card forbidden: build a minimal meta from the cached preview.
            if (r.status == 403) {
                // A 403 yields a not-joined, non-public meta with privacyKnown = true.
                // loadMessagesReconcile then hides the group's messages.
                return@runCatching GroupMeta(
                    joined = false,
                    isPublic = false,
                    memberCount = pv?.memberCount ?: 0,
                    title = pv?.title ?: "",
                    about = pv?.about ?: "",
                    handle = pv?.handle ?: "",
                    numId = pv?.numId ?: "",
                    ownerId = pv?.ownerId ?: "",
                    privacyKnown = true,
                )
            }
            // Other non-2xx statuses give null and fall through to the preview-based meta.
            if (!r.ok) return@runCatching null
            JSONObject(r.body).let {
                // jsonId reads numeric ids without a trailing ".0". A blank owner falls back to
                // the preview's owner.
                val ownerId = jsonId(it, "ownerId").ifBlank { pv?.ownerId.orEmpty() }
                // Ownership needs a non-blank owner id, so two blank ids never match.
                val isOwner = ownerId.isNotBlank() && ownerId == s.userId
                // admin is true only for a non-owner admin. The owner is covered by canManage
                // instead.
                val ownerOnly = it.optBoolean("admin", false) && !isOwner
                GroupMeta(
                    joined = if (it.has("joined")) it.optBoolean("joined", false) else false,
                    isPublic = it.optBoolean("public", false),
                    memberCount = it.optInt("memberCount", pv?.memberCount ?: 0),
                    title = it.optString("title").ifBlank { pv?.title.orEmpty() },
                    admin = ownerOnly,
                    about = it.optString("about").ifBlank { pv?.about.orEmpty() },
                    handle = it.optString("publicId").ifBlank { it.optString("handle") }
                        .ifBlank { pv?.handle.orEmpty() },
                    numId = jsonId(it, "numId").ifBlank { pv?.numId.orEmpty() },
                    avatar = it.optString("avatar"),
                    ownerId = ownerId,
                    canManage = isOwner || it.optBoolean("canManage", false) || it.optBoolean("admin", false),
                    membersCanInvite = it.optBoolean("membersCanInvite", false),
                    muteUntil = it.optString("muteUntil"),
                    myMuteUntil = it.optString("myMuteUntil"),
                    privacyKnown = true,
                )
            }
        }.getOrNull()
        // Without a server card, a preview gives joined = true when its joined value is unknown.
        // privacyKnown is true only if the preview knew joined. With no preview, a closed meta
        // (not joined, not public, no members) is used.
        val meta = net ?: if (pv != null) GroupMeta(
            isPublic = pv.isPublic,
            memberCount = pv.memberCount,
            title = pv.title,
            about = pv.about,
            handle = pv.handle,
            numId = pv.numId,
            ownerId = pv.ownerId,
            joined = pv.joined ?: true,
            privacyKnown = pv.joined != null,
        ) else GroupMeta(joined = false, isPublic = false, memberCount = 0)
        // Blank text fields of the preview-built meta are filled from the preview.
        if (net == null && pv != null) {
            return meta.copy(
                title = meta.title.ifBlank { pv.title },
                about = meta.about.ifBlank { pv.about },
                handle = meta.handle.ifBlank { pv.handle },
                numId = meta.numId.ifBlank { pv.numId },
            )
        }
        return meta
    }

    /**
     * Returns null when there is no session, on a non-2xx other than 403, and on any exception.
     */
    fun fetchChannelMeta(channelId: String): ChannelMeta? {
        val s = store.session ?: return null
        return try {
            val r = api.request(
                "GET",
                "/v1/channels/card?id=" + java.net.URLEncoder.encode(channelId, StandardCharsets.UTF_8.name()),
                token = s.token,
            )
            // A 403 means a channel the user cannot see, reported as not joined and not public.
            if (r.status == 403) return ChannelMeta(joined = false, isPublic = false)
            if (!r.ok) return null
            val o = JSONObject(r.body)
            // The preview is read only after a successful response, to fill gaps in the card.
            val pv = peekPreview(channelId)
            val ownerId = jsonId(o, "ownerId")
            val isOwner = ownerId.isNotBlank() && ownerId == s.userId
            // joined comes from the card when present. Otherwise from the preview (true unless it
            // says false), and finally defaults to true.
            val joined = if (o.has("joined")) {
                o.optBoolean("joined", false)
            } else if (pv != null) {
                pv.joined != false
            } else {
                true
            }
            ChannelMeta(
                joined = joined,
                isPublic = o.optBoolean("public", true) &&
                    o.optString("visibility") != "private",
                subscriberCount = o.optInt("subscriberCount", o.optInt("memberCount", 0)),
                title = o.optString("title").ifBlank { pv?.title.orEmpty() },
                about = o.optString("about").ifBlank { pv?.about.orEmpty() },
                handle = o.optString("username")
                    .ifBlank { o.optString("publicId") }
                    .ifBlank { o.optString("handle") }
                    .ifBlank { pv?.handle.orEmpty() },
                numId = jsonId(o, "numId").ifBlank { pv?.numId.orEmpty() },
                avatar = o.optString("avatar"),
                locked = o.optBoolean("locked", false),
                system = o.optBoolean("system", false),
                admin = o.optBoolean("admin", false) && !isOwner,
                ownerId = ownerId,
                canManage = o.optBoolean("canManage", false) || isOwner,
                membersCanInvite = o.optBoolean("membersCanInvite", false),
                commentsEnabled = if (o.has("commentsEnabled")) {
                    // When the field is present, a non-boolean value reads as true.
                    o.optBoolean("commentsEnabled", true)
                } else {
                    true
                },
            )
        } catch (e: Exception) {
            // Parse and network errors are not told apart from a missing channel; both give null.
            null
        }
    }

    /**
     * Compares by local part only, so resource and domain are ignored.
     */
    fun isSelfPeer(jid: String): Boolean {
        val mine = store.session?.jid?.substringBefore("/")?.substringBefore("@").orEmpty()
        val p = jid.substringBefore("/").substringBefore("@")
        // For example, "User@hostA/res" matches "user@hostB" because only "user" is compared,
        // case-insensitively. A blank own JID never matches.
        return mine.isNotBlank() && mine.equals(p, ignoreCase = true)
    }

    /**
     * Empty string when logged out.
     */
    fun selfUserId(): String = store.session?.userId.orEmpty()

    /**
     * Three-valued: true or false from the server, null when logged out, the JID is blank, the
     * status is not 2xx or the call throws.
     */
    fun friendRelation(jid: String): Boolean? {
        val s = store.session ?: return null
        // The resource part is dropped, so the query is always for the bare JID.
        val peer = jid.substringBefore("/").trim()
        if (peer.isBlank()) return null
        return runCatching {
            val r = api.request(
                "GET",
                "/v1/friends/relation?jid=" + java.net.URLEncoder.encode(peer, StandardCharsets.UTF_8.name()),
                token = s.token,
            )
            if (!r.ok) return@runCatching null
            // A missing friend field reads as false.
            JSONObject(r.body).optBoolean("friend", false)
        }.getOrNull()
    }

    /**
     * An unknown relation (null) counts as not a friend.
     */
    fun isFriendJid(jid: String): Boolean = friendRelation(jid) == true

    /**
     * Fetches the whole block list on every call. Any failure, including no session, reads as not
     * blocked.
     */
    fun isBlockedByMe(jid: String): Boolean {
        val s = store.session ?: return false
        // Bare JIDs are compared in lower case on both sides.
        val peer = jid.substringBefore("/").lowercase()
        if (peer.isBlank()) return false
        return runCatching {
            val r = api.request("GET", "/v1/blocks", token = s.token)
            if (!r.ok) return@runCatching false
            val arr = JSONObject(r.body).optJSONArray("blocked") ?: return@runCatching false
            var found = false
            // Linear scan that stops at the first match. Entries without a jid compare as "" and
            // never match a non-blank peer.
            for (i in 0 until arr.length()) {
                val j = arr.optJSONObject(i)?.optString("jid").orEmpty()
                    .substringBefore("/").lowercase()
                if (j == peer) {
                    found = true
                    break
                }
            }
            found
        }.getOrDefault(false)
    }


    // This section covers blocking and unblocking a peer,
    // removing a friend, sending a friend request, reading room storage and listing members.
    // Members used here and declared elsewhere in the class:
    //   fun groupKey(raw: String): String
    //   suspend fun resolvePeerJid(dialogId: String): String
    //   private fun chatroomMembers(jid: String, query: String, offset: Int): MemberPage
    //   private fun jsonId(o: JSONObject, key: String): String
    //   class MemberPage
    //   class RoomMember
    //   class RoomStorage
    /**
     * Block (or unblock) a peer. The server applies the block; this method then sends the
     * notice over XMPP when the connection is authenticated, stores it locally and resolves
     * to the local notice row.
     */
    suspend fun setBlocked(dialogId: String, peer: String, targetName: String, block: Boolean): Result<ChatMessageDto> {
        // The failure message comes from a fixed text here, not from the server, unlike most
        // methods in this class.
        val session = store.session ?: return Result.failure(Exception("未登录"))
        // The resource is stripped and a blank peer falls back to the dialog id. Anything still
        // without '@' is looked up from the stored dialog, keeping the input if that lookup is
        // blank.
        val peerJid = peer.substringBefore("/").ifBlank { dialogId }.let {
            if (it.contains("@")) it else resolvePeerJid(dialogId).ifBlank { it }
        }
        // Without a JID nothing is sent to the server.
        if (!peerJid.contains("@")) {
            return Result.failure(Exception(if (block) "拉黑没有成功" else "没有移出黑名单"))
        }
        // The actor and target names go to the server in the request and are used below when the
        // server does not return a notice.
        val actor = session.displayName.ifBlank { session.jid.substringBefore("@") }
        val target = targetName.ifBlank { peerJid.substringBefore("@") }
        val body = JSONObject()
            .put("peer", peerJid)
            .put("actorName", actor)
            .put("targetName", target)
        return try {
            // POST blocks and DELETE unblocks, with the same body.
            val res = api.request(if (block) "POST" else "DELETE", "/v1/blocks", body.toString(), session.token)
            if (!res.ok) {
                return Result.failure(Exception(
                    if (block) "拉黑没有成功" else "没有移出黑名单"
                ))
            }

            // Prefer the notice returned by the server; fall back to locally built values.
            val notice = runCatching { JSONObject(res.body).optJSONObject("notice") }.getOrNull()
            // The notice id is taken from the server so the XMPP stanza, the local row and the
            // server copy can share one id. A random UUID is used otherwise.
            val originId = notice?.optString("originId").orEmpty().ifBlank { UUID.randomUUID().toString() }
            val actorName = notice?.optString("actor").orEmpty().ifBlank { actor }
            val targetName = notice?.optString("target").orEmpty().ifBlank { target }
            val text = notice?.optString("body").orEmpty().ifBlank {
                if (block) "已将 $targetName 拉入黑名单" else "已将 $targetName 移出黑名单"
            }
            val extras = WireExtras(notice = mapOf(
                "kind" to "block",
                "action" to if (block) "on" else "off",
                "actor" to actorName,
                "target" to targetName
            ))
            // The notice is sent only if the connection is already authenticated. Unlike the other
            // notices here it does not wait for awaitOnline, so an offline block stays silent to
            // the peer.
            runtime?.xmpp()?.takeIf { it.connection()?.isAuthenticated == true }
                ?.sendChat(peerJid, text, extras, originId)

            val dto = ChatMessageDto(
                id = originId, dialogId = dialogId, fromId = session.userId,
                fromName = actorName, text = text, createdAt = Instant.now().toString(),
                mine = true, mediaKind = "notice", noticeKind = "block"
            )
            // The local notice row is saved whether or not the stanza was sent.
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
        // Failure only for a missing session, a non-2xx other than the not-friend error, or an
        // exception.
        val session = store.session ?: return Result.failure(Exception("未登录"))
        return try {
            val res = api.request(
                "DELETE", "/v1/friends", JSONObject().put("peer", jid).toString(), session.token
            )
            if (!res.ok) {
                // The error code is read from the body. An unparseable body gives "" and so counts
                // as a real failure.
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
        val session = store.session ?: return "未登录"
        // The request message is cut to its first 80 characters before sending.
        val body = JSONObject().put("jid", jid).put("message", message.take(80)).toString()
        return runCatching {
            val res = api.request("POST", "/v1/friend-requests", body, session.token)
            // The shared errorOf falls back to a fixed send-failed text when the body has no
            // error.
            if (res.ok) null else JsonParsers.errorOf(res.body, "发送失败")
        }.getOrElse { it.message ?: "发送失败" }
    }

    /** Reads the dialog's owner and paid-storage flags from the server; null on any failure. */
    fun fetchRoomStorage(dialogId: String, kind: String): RoomStorage? {
        val s = store.session ?: return null
        // Groups are addressed by room JID. Other kinds use the dialog id unchanged.
        val peer = if (kind == "group") XmppAddresses.roomJid(groupKey(dialogId), dialogId) else dialogId
        if (peer.isBlank()) return null
        return runCatching {
            val enc = URLEncoder.encode(peer, StandardCharsets.UTF_8.name())
            val res = api.request("GET", "/v1/chats/storage?peer=$enc", null, s.token)
            // This return leaves fetchRoomStorage itself with null.
            if (!res.ok) return null
            // Missing fields read as false, so paidActive here defaults to false even though the
            // RoomStorage default is true.
            JSONObject(res.body).let { RoomStorage(it.optBoolean("isOwner"), it.optBoolean("paidActive")) }
        }.getOrNull()
    }

    /**
     * One page of a room's member list. Channels are looked up by the peer itself, groups by
     * `groupKey(peer)`; chat rooms are read through [chatroomMembers].
     */
    fun listMembers(kind: String, peer: String, query: String = "", offset: Int = 0): MemberPage {
        // Logged out gives the default MemberPage, which has loaded = true and no members; this
        // differs from the failure pages below.
        val s = store.session ?: return MemberPage()
        // Chatrooms use their own endpoint, page size and role fields; see chatroomMembers.
        if (kind == "chatroom") return chatroomMembers(peer, query, offset)
        val path = if (kind == "channel") "/v1/channels/members" else "/v1/groups/members"
        // Channels are keyed by the raw id and groups by the normalised group key.
        val key = if (kind == "channel") peer else groupKey(peer)
        // Both the key and the trimmed search query are URL-encoded before going into the query
        // string.
        val enc = URLEncoder.encode(key, StandardCharsets.UTF_8.name())
        val encQuery = URLEncoder.encode(query.trim(), StandardCharsets.UTF_8.name())
        return runCatching {
            val res = api.request(
                "GET", "$path?peer=$enc&limit=30&offset=$offset&q=$encQuery", null, s.token
            )
            // A non-ok response and any exception both give MemberPage(loaded = false). A missing
            // session gives the default MemberPage().
            if (!res.ok) return MemberPage(loaded = false)
            val o = JSONObject(res.body)
            val arr = o.optJSONArray("members")
            val out = ArrayList<RoomMember>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped without counting toward anything.
                    val m = arr.optJSONObject(i) ?: continue
                    out.add(
                        RoomMember(
                            userId = jsonId(m, "id"), jid = m.optString("jid"),
                            nick = m.optString("displayName").ifBlank { m.optString("name") },
                            avatar = m.optString("avatar"), publicId = m.optString("publicId"),
                            isOwner = m.optBoolean("owner"), isAdmin = m.optBoolean("admin")
                        )
                    )
                }
            }
            MemberPage(
                out, o.optInt("memberCount", out.size),
                o.optBoolean("hasMore"), o.optBoolean("canManage")
            )
        }.getOrElse { MemberPage(loaded = false) }
    }




    /** 分页拉取群成员的 jid,最多拉取 10 页。 */
    fun groupMemberJids(dialogId: String): Set<String> {
        // Collects member JIDs across pages. At 30 per page and 10 pages this reads at most 300
        // members.
        val jids = mutableSetOf<String>()
        var offset = 0
        repeat(10) {
            val page = listMembers("group", dialogId, offset = offset)
            // A failed page stops the walk and returns what was collected, so the result can be
            // partial.
            if (!page.loaded) return jids
            // Blank JIDs are skipped. The set removes duplicates that can appear when pages shift.
            page.members.filter { it.jid.isNotBlank() }.forEach { jids.add(it.jid) }
            // Stopping on an empty page also ends the loop if the server keeps hasMore true with
            // no rows.
            if (!page.hasMore || page.members.isEmpty()) return jids
            // The offset advances by the rows actually received, not by the nominal page size.
            offset += page.members.size
        }
        return jids
    }

    /** 设置或取消群/频道管理员。返回 null 表示成功,否则为错误文案。 */
    fun setRoomAdmin(kind: String, dialogId: String, userId: String, admin: Boolean): String? {
        // Returns null on success, otherwise an error text.
        val session = store.session ?: return "\u672a\u767b\u5f55"
        // Channels are addressed by dialog id and groups by groupKey, matching kickRoomMember and
        // setMembersCanInvite.
        val (id, path) = if (kind == "channel") dialogId to "/v1/channels/admins"
        else groupKey(dialogId) to "/v1/groups/admins"
        val body = JSONObject().put("id", id).put("userId", userId).put("admin", admin).toString()
        return runCatching {
            val response = api.request("POST", path, body, session.token)
            // The default error text depends on whether the role was being set or removed.
            if (response.ok) null else JsonParsers.errorOf(response.body, if (admin) "\u8bbe\u4e3a\u7ba1\u7406\u5458\u5931\u8d25" else "\u53d6\u6d88\u7ba1\u7406\u5458\u5931\u8d25")
        }.getOrElse { it.message ?: if (admin) "\u8bbe\u4e3a\u7ba1\u7406\u5458\u5931\u8d25" else "\u53d6\u6d88\u7ba1\u7406\u5458\u5931\u8d25" }
    }

    /** 踢出群/频道成员;群聊时在群内发送一条通知。返回 null 表示成功,否则为错误文案。 */
    suspend fun kickRoomMember(kind: String, dialogId: String, userId: String, displayName: String): String? {
        // Returns null on success, otherwise an error text.
        val session = store.session ?: return "\u672a\u767b\u5f55"
        // id and path both switch on kind: channels use the raw id, groups the group key.
        val id = if (kind == "channel") dialogId else groupKey(dialogId)
        val path = if (kind == "channel") "/v1/channels/kick" else "/v1/groups/kick"
        val body = JSONObject().put("id", id).put("userId", userId).toString()
        return runCatching {
            val response = api.request("POST", path, body, session.token)
            // This return leaves kickRoomMember with the server's error text; it does not go
            // through getOrElse.
            if (!response.ok) return JsonParsers.errorOf(response.body, "\u8e22\u51fa\u5931\u8d25")
            // Only groups get a chat notice. A channel kick is silent.
            if (kind != "channel") {
                val resp = JSONObject(response.body)
                // The target name prefers the server's name, then the given name, then a fixed
                // fallback word.
                val target = resp.optString("targetName").ifBlank { displayName }.ifBlank { "成员" }
                // The actor is the display name, or the local part of the own JID when the display
                // name is blank.
                val actor = session.displayName?.let { it.ifBlank { session.jid.substringBefore("@") } }?.ifBlank { null }
                    ?: session.jid.substringBefore("@")
                // The text is fixed, with the actor and target names placed in it.
                val text = "$actor\u5c06$target\u79fb\u51fa\u4e86\u7fa4\u804a"
                // announceGroupNotice suspends until the notice is sent or skipped, so null is
                // returned only after that.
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
        // Returns null on success, otherwise an error text.
        val session = store.session ?: return "\u672a\u767b\u5f55"
        // A permanent mute is sent as minutes = -1 together with forever = true. Otherwise the
        // given minutes are sent unchanged.
        val body = JSONObject()
            .put("id", groupKey(dialogId))
            .put("userId", userId)
            .put("minutes", if (forever) -1 else minutes)
            .put("forever", forever)
            .toString()
        return runCatching {
            val response = api.request("POST", "/v1/groups/member-mute", body, session.token)
            // A non-2xx response returns the server's error text from muteGroupMember directly.
            if (!response.ok) return JsonParsers.errorOf(response.body, "\u7981\u8a00\u5931\u8d25")
            val resp = JSONObject(response.body)
            // As in kickRoomMember, the target name falls back from the server to the argument to
            // a fixed word.
            val target = resp.optString("targetName").ifBlank { displayName }.ifBlank { "成员" }
            // The label for the mute is taken from the server first, then from the caller's
            // roleLabel.
            val label = resp.optString("label").ifBlank { roleLabel.orEmpty() }
            val actor = session.displayName?.let { it.ifBlank { session.jid.substringBefore("@") } }?.ifBlank { null }
                ?: session.jid.substringBefore("@")
            // The label is appended after a space only when non-blank.
            val text = if (label.isBlank()) "$actor\u7981\u8a00\u4e86$target" else "$actor\u7981\u8a00\u4e86$target $label"
            // The notice map carries the same label so receivers can render the mute.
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
        // Without a session nothing is sent or stored.
        val session = store.session ?: return
        // The room JID is built from the group key, with the dialog id passed as a second input.
        val roomJid = XmppAddresses.roomJid(groupKey(dialogId), dialogId)
        // Notices are only sent to conference room addresses.
        if (!roomJid.contains("@conference.")) return
        // One id is shared by the stanza, the local row, the preview and the server history
        // record, so all of them refer to the same message.
        val messageId = UUID.randomUUID().toString()
        // The actor comes from the notice map first, then the display name, then the JID local
        // part.
        val actor = notice["actor"].orEmpty().ifBlank {
            session.displayName?.ifBlank { session.jid.substringBefore("@") }.orEmpty().ifBlank { session.jid.substringBefore("@") }
        }
        val runtimeSnapshot = runtime
        val xmpp = runtimeSnapshot?.xmpp()
        // The stanza goes out only when the runtime and client exist and awaitOnline returns true.
        // When offline, the local row and history record are still written.
        if (runtimeSnapshot != null && xmpp != null && runtimeSnapshot.awaitOnline()) {
            xmpp.sendGroupChat(
                roomJid = roomJid,
                body = text,
                nick = session.jid.substringBefore("@"),
                id = messageId,
                extras = WireExtras(notice = notice),
            )
        }
        val at = Instant.now().toString()
        val localStore = local
        if (localStore != null) {
            // A hidden notice (showInChat false) is stored with empty text and marked deleted, so
            // it exists under its id without showing as a chat line.
            val dto = ChatMessageDto(
                id = messageId,
                dialogId = dialogId,
                fromId = session.userId,
                fromName = actor,
                text = if (showInChat) text else "",
                createdAt = at,
                mine = true,
                mediaKind = "notice",
                noticeKind = notice["kind"].orEmpty(),
                deleted = !showInChat,
            )
            // The message id also serves as the sync token for the saved row.
            localStore.saveMessage(session.jid, dto, messageId)
        }
        // Only a visible notice updates the dialog preview. It is marked mine, keeps the unread
        // count and does not mark the dialog read.
        if (showInChat) localStore?.applyIncomingPreview(
            accountJid = session.jid,
            dialogId = dialogId,
            preview = text,
            createdAt = at,
            senderName = actor,
            mine = true,
            markRead = false,
            preserveUnread = true,
            originId = messageId,
            dialogKind = "group",
        )
        // The server history gets the notice text even for hidden notices.
        recordNotice(messageId, roomJid, text)
    }

    /** 通知型消息在后台写入会话历史，失败时忽略。 */
    private fun recordNotice(originId: String, peer: String, body: String) {
        // Logged out means nothing is recorded.
        val token = store.session?.token ?: return
        val payload = JSONObject()
            .put("originId", originId).put("peer", peer).put("body", body)
            .put("encrypted", false).put("notice", true)
            .put("publicRoom", peer.substringBefore("@"))
        // Fire-and-forget on the IO scope. Errors are dropped and the caller is never told.
        background.launch { runCatching { api.request("POST", "/v1/history", payload.toString(), token) } }
    }

    /**
     * Reads only the stored dialog. Empty string when logged out, when no dialog is stored, or
     * when it has no avatar.
     */
    suspend fun dialogAvatar(dialogId: String): String {
        val me = store.session?.jid ?: return ""
        return local?.getDialog(me, dialogId)?.avatar.orEmpty()
    }

    /** 远程修改通知；未接入实时栈时为 null。 */
    fun roomProfiles(): SharedFlow<RoomProfileNotice>? = runtime?.roomProfiles

    /**
     * Returns null on no session, a blank group key, a request error or a non-2xx status. A card
     * without an avatar gives "".
     */
    fun fetchRoomAvatar(kind: String, dialogId: String): String? {
        val session = store.session ?: return null
        val path = if (kind == "channel") {
            "/v1/channels/card?id=" + URLEncoder.encode(dialogId, StandardCharsets.UTF_8.name())
        } else {
            // This return exits fetchRoomAvatar at once for a blank key.
            val groupId = groupKey(dialogId).ifBlank { return null }
            "/v1/groups/card?peer=" + URLEncoder.encode(groupId, StandardCharsets.UTF_8.name())
        }
        // Exceptions from the request become null, the same as a failed status.
        val response = runCatching { api.request("GET", path, token = session.token) }.getOrNull() ?: return null
        if (!response.ok) return null
        // optString yields "" when the field is absent, so "" means the card has no avatar while
        // null means the fetch failed.
        return runCatching { JSONObject(response.body).optString("avatar") }.getOrNull()
    }

    /**
     * The value, including null, is written to the stored dialog as given. Compare
     * rememberRoomAvatar, which skips blanks.
     */
    suspend fun applyRoomAvatar(dialogId: String, avatar: String?) {
        val me = store.session?.jid ?: return
        local?.setDialogAvatar(me, dialogId, avatar)
    }

    /** 只记录非空的头像，空白值直接忽略。 */
    suspend fun rememberRoomAvatar(dialogId: String, avatar: String) {
        // Logged out does nothing.
        val me = store.session?.jid ?: return
        if (avatar.isBlank()) return
        local?.setDialogAvatar(me, dialogId, avatar)
    }

    // Group / channel / chatroom profile editing.

    fun uploadRoomAvatar(kind: String, dialogId: String, jpeg: ByteArray): Result<String> {
        // Chatrooms take the avatar inline as Base64, capped at 512 KiB.
        if (kind == "chatroom") {
            // 512 × 1024 = 524288 bytes. Larger images are refused before any encoding or request.
            if (jpeg.size > 512 * 1024) {
                return Result.failure(Exception("头像不能超过 512 KiB"))
            }
            // NO_WRAP keeps the Base64 text on one line for the JSON field.
            val image = Base64.encodeToString(jpeg, Base64.NO_WRAP)
            // getString throws when avatar is missing, and mapCatching turns that into a failure.
            return chatroomCall("POST", dialogId, "/avatar", JSONObject().put("image", image)).mapCatching { it.getString("avatar") }
        }
        val session = store.session ?: return Result.failure(Exception("未登录"))
        return runCatching {
            // Other kinds upload in two steps: ask for a public avatar slot sized to the bytes,
            // then PUT the bytes to it.
            val slotRequest = JSONObject()
                .put("size", jpeg.size).put("mime", "image/jpeg")
                .put("role", "avatar").put("visibility", "public")
                .toString()
            val response = api.request("POST", "/v1/storage/slots", slotRequest, session.token)
            // A body that is not JSON becomes an empty object, so the blank-id check below reports
            // the failure.
            val slot = runCatching { JSONObject(response.body) }.getOrDefault(JSONObject())
            val id = slot.optString("id")
            if (!response.ok || id.isBlank()) {
                // The slot failure text comes from the server message, or a fixed quota text when
                // that is blank.
                return@runCatching Result.failure<String>(
                    Exception(slot.optString("message").ifBlank { "头像上传名额不足" }),
                )
            }
            // putBytes returns a status number; only 2xx counts as uploaded.
            val sent = api.putBytes("/v1/storage/objects/" + URLEncoder.encode(id, StandardCharsets.UTF_8.name()) + "/bytes", jpeg, "image/jpeg")
            if (sent !in 200..299) {
                return@runCatching Result.failure<String>(Exception("头像没有上传成功"))
            }
            // The public read URL of the slot becomes the avatar value saved on the room.
            val getUrl = slot.optString("getUrl")
            if (getUrl.trim().isBlank()) {
                return@runCatching Result.failure<String>(Exception("头像地址无效"))
            }
            val isChannel = kind == "channel"
            // Channels are patched by raw id and groups by group key.
            val patchPath = if (isChannel) "/v1/channels" else "/v1/groups"
            val patchId = if (isChannel) dialogId else groupKey(dialogId)
            val patch = JSONObject().put("id", patchId).put("avatar", getUrl.trim()).toString()
            val saved = api.request("PATCH", patchPath, patch, session.token)
            if (!saved.ok) {
                return@runCatching Result.failure<String>(Exception(JsonParsers.errorOf(saved.body, if (isChannel) "频道头像没有保存" else "群头像没有保存")))
            }
            // The saved avatar from the PATCH reply wins. When it is blank or unparseable, the
            // slot's read URL is returned.
            Result.success(runCatching { JSONObject(saved.body).optString("avatar") }.getOrDefault("").ifBlank { getUrl.trim() })
        }.getOrElse { Result.failure(it) }
    }

    /** 编辑群；null = 成功，否则为错误文本。 */
    fun patchGroup(dialogId: String, title: String, handle: String, about: String): String? {
        // Returns null on success, otherwise an error text.
        val session = store.session ?: return "未登录"
        // Groups send the handle as publicId. All fields are trimmed and about is cut to 70
        // characters.
        val body = JSONObject()
            .put("id", groupKey(dialogId)).put("title", title.trim())
            .put("publicId", handle.trim()).put("about", about.trim().take(70)).toString()
        return runCatching {
            val response = api.request("PATCH", "/v1/groups", body, session.token)
            // A non-2xx gives the server's error text, and an exception gives its message.
            if (response.ok) null else JsonParsers.errorOf(response.body, "没有保存")
        }.getOrElse { it.message ?: "没有保存" }
    }

    /** 编辑频道；null = 成功，否则为错误文本。 */
    fun patchChannel(channelId: String, title: String, handle: String, about: String): String? {
        // Returns null on success, otherwise an error text.
        val session = store.session ?: return "未登录"
        // Channels send the handle as username, unlike groups, with the same trimming and
        // 70-character about.
        val body = JSONObject()
            .put("id", channelId).put("title", title.trim())
            .put("username", handle.trim()).put("about", about.trim().take(70)).toString()
        return runCatching {
            val response = api.request("PATCH", "/v1/channels", body, session.token)
            if (response.ok) null else JsonParsers.errorOf(response.body, "没有保存")
        }.getOrElse { it.message ?: "没有保存" }
    }



    /**
     * Builds one page of the side panel for a tab (media, files, music or links) from local rows,
     * or from the server when that is required.
     */
    suspend fun sideMedia(dialogId: String, tab: String, offset: Int): SideMediaPage {
        val me = store.session ?: return SideMediaPage()
        // Negative offsets are treated as 0.
        val off = offset.coerceAtLeast(0)
        // The page size is fixed at 30 for both the local and the server path.
        val lim = 30
        // Up to 2000 local rows are scanned. Room JIDs keep only recent rows, asSide drops rows
        // that do not fit the tab, and distinctBy collapses rows sharing a file id.
        val mine = (local?.loadMessages(me.jid, dialogId, 2000) ?: emptyList())
            .asSequence()
            .filter { !ChatroomWire.isRoomJid(dialogId) || ChatroomWire.isRecentHistory(it.createdAt) }
            .mapNotNull { it.asSide(tab) }
            .distinctBy { it.id }
            .toList()
            .sortedByDescending { it.stamp }
        // 非链接标签：本地无结果或聊天室会话时改从服务端分页读取，并以本地条目补全字段。
        if (tab != "links" && (mine.isEmpty() || ChatroomWire.isRoomJid(dialogId))) {
            // Server errors and parse errors both give an empty page with hasMore false.
            return try {
                val enc = URLEncoder.encode(dialogId, StandardCharsets.UTF_8.name())
                // The tab and paging values go to the server unchanged, except for the clamped
                // offset.
                val r = api.request("GET", "/v1/chats/media?peer=$enc&tab=$tab&limit=$lim&offset=$off", token = me.token)
                if (!r.ok) return SideMediaPage()
                val j = JSONObject(r.body)
                val arr = j.optJSONArray("items") ?: return SideMediaPage()
                // Local entries are keyed by their id, which for media is the file id, so a server
                // item can borrow the local name, thumbnail, title, artist and message id.
                val localById = mine.associateBy { it.id }
                val items = (0 until arr.length()).mapNotNull { i ->
                    val it = arr.optJSONObject(i) ?: return@mapNotNull null
                    val id = it.optString("id")
                    val base = localById[id]
                    // Server fields win where they are non-blank. Title, artist and origin id come
                    // only from the matching local row.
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
                // hasMore is true only if the server says so and this page has items, which stops
                // an endless empty paging loop.
                SideMediaPage(items, j.optBoolean("hasMore") && items.isNotEmpty())
            } catch (_: Throwable) {
                SideMediaPage()
            }
        }
        // Local paging is a slice of the sorted list.
        val items = mine.drop(off).take(lim)
        // For example, with 75 local items and offset 60 the page holds 15 and 75 < 75 is false,
        // so hasMore is false. With offset 30 it holds 30 and 60 < 75 is true.
        return SideMediaPage(items, off + items.size < mine.size)
    }

    // 加入群聊并返回群信息
    suspend fun joinGroup(dialogId: String): Result<GroupMeta> {
        // Every outcome is a Result. A missing session is a failure.
        val me = store.session ?: return Result.failure(Exception("未登录"))
        return try {
            // The join request names the group by its group key.
            val r = api.request("POST", "/v1/groups/join", JSONObject().put("id", groupKey(dialogId)).toString(), me.token)
            if (!r.ok) return Result.failure(Exception(JsonParsers.errorOf(r.body, "加入群聊失败")))
            val j = JSONObject(r.body)
            val ok = j.optBoolean("public", false)
            // The constructor arguments fill joined = true, isPublic, memberCount, title and
            // admin, in that order. admin is true for either the admin or canManage flag.
            val meta = GroupMeta(true, ok, j.optInt("memberCount", 0), j.optString("title"), j.optBoolean("admin", false) || j.optBoolean("canManage", false))
            // The MUC join uses the dialog id as peer. ensureJoined returns quietly when the
            // runtime or room address is missing.
            ensureJoined(dialogId, "group", dialogId)
            // 新建成员关系(201)时发送入群通知
            if (r.status == 201) {
                // The announced name is the display name, or the JID local part when that is
                // blank.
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
        // The fallback card carries only the URL with kind "web". It is returned on no session, a
        // failed request and any error.
        val fallback = MessageWire.LinkCard(kind = "web", url = url)
        val me = store.session ?: return fallback
        return try {
            val r = api.request("POST", "/v1/links/unfurl", JSONObject().put("url", url).toString(), me.token)
            // This return skips parsing and gives the plain web card.
            if (!r.ok) return fallback
            val j = JSONObject(r.body)
            // A blank kind from the server reads as "web".
            val raw = j.optString("kind").ifBlank { "web" }
            // 邀请类卡片降级为普通链接卡
            if (raw == "channel-invite" || raw == "group-invite") return fallback.copy(kind = "web")
            // 未知类型归一为 web
            val kind = when (raw) {
                "web", "group", "channel" -> raw
                else -> "web"
            }
            // The server URL wins when non-blank. isPublic stays null when the server does not
            // send it, keeping unknown apart from false.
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
        // The updated message overwrites the stored row with the same id, which is passed as the
        // sync token.
        val me = store.session ?: return
        val jid = me.jid ?: return
        local?.saveMessage(jid, msg, msg.id)
    }

    // 好友清单：跳过已停用的账号；请求或解析失败时返回空列表
    fun listFriends(): List<InvitePerson> {
        // No session, a failed request or a body without a friends array all give an empty list.
        val me = store.session ?: return emptyList()
        val r = try { api.request("GET", "/v1/friends", token = me.token) } catch (_: Throwable) { return emptyList() }
        if (!r.ok) return emptyList()
        val arr = try { JSONObject(r.body).optJSONArray("friends") } catch (_: Throwable) { null } ?: return emptyList()
        val out = ArrayList<InvitePerson>()
        for (i in 0 until arr.length()) {
            val f = arr.optJSONObject(i) ?: continue
            // Suspended accounts are left out of the list.
            if (f.optBoolean("suspended")) continue
            // The JID is read from jid, then peer. Entries with neither are skipped.
            val jid = f.optString("jid").ifBlank { f.optString("peer") }
            if (jid.isBlank()) continue
            // The display name falls back to the JID local part, and the id is read with jsonId so
            // numeric ids keep no ".0".
            out.add(InvitePerson(jid, f.optString("displayName").ifBlank { jid.substringBefore("@") }, f.optString("publicId"), jsonId(f, "id"), avatar = f.optString("avatar"), planKey = f.optString("planKey")))
        }
        return out
    }


    /** Session-backed view of chats: directory search and invites. */

    /**
     * 搜索联系人，支持分页。[query] 为空返回空页；[limit] 夹到 1..30；
     * [offset] ≥ 0。失败（含未登录）返回空页且 hasMore=false，不抛异常。
     */
    fun searchDirectoryPage(query: String, offset: Int = 0, limit: Int = 30): DirectoryPage {
        val token = store.session?.token ?: return DirectoryPage()
        val q = query.trim()
        if (q.isEmpty()) return DirectoryPage()
        // For example, limit 100 becomes 30 and limit 0 becomes 1.
        val lim = limit.coerceIn(1, 30)
        val off = offset.coerceAtLeast(0)
        val res = runCatching {
            val encoded = java.net.URLEncoder.encode(q, StandardCharsets.UTF_8.name())
            api.request("GET", "/v1/directory?q=$encoded&limit=$lim&offset=$off", token = token)
        }.getOrNull() ?: return DirectoryPage()
        if (!res.ok) return DirectoryPage()
        // The shown name is the first non-blank of display name, public id and the JID local part.
        // Hits without a JID are dropped after mapping.
        val people = AccountParsers.parseDirectory(res.body).map { hit ->
            InvitePerson(hit.jid, hit.displayName.ifBlank { hit.publicId }.ifBlank { hit.jid.substringBefore("@") }, publicId = hit.publicId, numId = hit.id, email = hit.email, planKey = hit.planKey)
        }.filter { it.jid.isNotBlank() }
        // hasMore needs both the server flag and at least one usable person, so a page that
        // filtered down to nothing ends paging.
        val hasMore = runCatching { JSONObject(res.body).optBoolean("hasMore", false) }.getOrDefault(false) && people.isNotEmpty()
        return DirectoryPage(people, hasMore)
    }

    /**
     * Server-side contact search across the directory (first page only).
     * Returns [] when logged out, the query is blank, or the request fails.
     */
    fun searchDirectory(query: String): List<InvitePerson> = searchDirectoryPage(query).people

    /**
     * Invites friends into a group and posts one chat notice per person the server reports as
     * added.
     */
    suspend fun inviteGroupFriends(dialogId: String, peers: List<String>): Result<List<InvitePerson>> {
        val session = store.session ?: return Result.failure(Exception("未登录"))
        // An empty selection fails before any request.
        if (peers.isEmpty()) return Result.failure(Exception("请选择好友"))
        return try {
            val body = JSONObject()
                .put("id", groupKey(dialogId))
                .put("peers", JSONArray(peers))
                .toString()
            val res = api.request("POST", "/v1/groups/invite", body, session.token)
            if (!res.ok) return Result.failure(Exception(JsonParsers.errorOf(res.body, "邀请失败")))
            val json = JSONObject(res.body)
            // Only the added list is used. Peers the server did not add get no notice.
            val arr = json.optJSONArray("added")
            val added = buildList {
                if (arr != null) {
                    for (index in 0 until arr.length()) {
                        val item = arr.optJSONObject(index) ?: continue
                        val jid = item.optString("jid")
                        if (jid.isNotBlank()) {
                            // Entries without a JID are skipped, and a blank display name becomes
                            // a fixed placeholder word.
                            add(InvitePerson(jid, item.optString("displayName").ifBlank { "成员" }))
                        }
                    }
                }
            }
            // Each added person gets a separate notice, sent one after another, so each may wait
            // on awaitOnline.
            added.forEach { person ->
                val actor = session.displayName.ifBlank { session.jid.substringBefore("@") }
                announceGroupNotice(
                    dialogId,
                    "${actor}邀请${person.name}加入了群聊",
                    mapOf("kind" to "member-invite", "actor" to actor, "target" to person.name),
                )
            }
            // The caller gets exactly the people that were announced.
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
        // Every outcome is a Result. Logged out, a blank peer, a failed request, a blank token and
        // exceptions are all failures.
        val session = store.session ?: return Result.failure(Exception("未登录"))
        val peer = peerJid.trim()
        if (peer.isBlank()) return Result.failure(Exception("找不到该用户"))
        // Both the channel id and the group key are URL-encoded as path segments.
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
            // The invited person's name and JID come from the reply, falling back to a fixed word
            // and to the requested JID.
            val name = peerJson?.optString("displayName").orEmpty().ifBlank { "用户" }
            val peerJidOut = peerJson?.optString("jid").orEmpty().ifBlank { peer }
            // If the person is already a member, success is returned with no card, so the caller
            // has nothing to send.
            if (json.optBoolean("already")) return Result.success(PrivateInvite(peerJidOut, name, already = true, card = null))
            val token = json.optString("token")
            // A reply without a token cannot form a link, so it is a failure even though the
            // status was 2xx.
            if (token.isBlank()) return Result.failure(Exception("邀请失败"))
            // A blank title becomes a fixed word chosen by kind.
            val title = json.optString("title").ifBlank { if (kind == "channel") "频道" else "群聊" }
            // A trailing slash is trimmed from the origin, so joining it with a path that starts
            // with '/' gives a single slash.
            val origin0 = origin.trimEnd('/')
            val card = if (kind == "channel") {
                // Channel cards use kind channel-invite and a default path of "/i/" plus the
                // token. The channel id falls back to the dialog id.
                MessageWire.LinkCard(
                    kind = "channel-invite",
                    url = origin0 + json.optString("path").ifBlank { "/i/$token" },
                    title = title,
                    about = json.optString("about"),
                    avatar = json.optString("avatar"),
                    channelId = json.optString("channelId").ifBlank { dialogId },
                    inviteToken = token,
                    subscriberCount = json.optInt("subscriberCount", 0),
                )
            } else {
                // Group cards use kind group-invite and a default path of "/gi/" plus the token.
                // The group id falls back to the dialog id.
                MessageWire.LinkCard(
                    kind = "group-invite",
                    url = origin0 + json.optString("path").ifBlank { "/gi/$token" },
                    title = title,
                    about = json.optString("about"),
                    avatar = json.optString("avatar"),
                    groupId = json.optString("groupId").ifBlank { dialogId },
                    inviteToken = token,
                    memberCount = json.optInt("memberCount", 0),
                )
            }
            Result.success(PrivateInvite(peerJidOut, name, already = false, card = card))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 频道设置：开关是否允许留言（commentsEnabled）。 */
    fun setChannelCommentsEnabled(dialogId: String, enabled: Boolean): Result<Boolean> {
        // Success carries the state the server reports, not just the requested one.
        val session = store.session ?: return Result.failure(Exception("未登录"))
        return runCatching {
            val body = JSONObject().put("id", dialogId).put("commentsEnabled", enabled)
            val res = api.request("PATCH", "/v1/channels", body.toString(), session.token)
            // This return leaves the method with a failure that carries the server's error text.
            if (!res.ok) return Result.failure(Exception(JsonParsers.errorOf(res.body, "设置失败")))
            val json = JSONObject(res.body)
            // A reply without the field echoes the requested value. A present field that is not
            // boolean reads as true.
            Result.success(if (json.has("commentsEnabled")) json.optBoolean("commentsEnabled", true) else enabled)
        }.getOrElse { Result.failure(it) }
    }

    /** 群组/频道设置：是否允许普通成员邀请新人（membersCanInvite）。 */
    fun setMembersCanInvite(kind: String, dialogId: String, enabled: Boolean): Result<Boolean> {
        // Success carries the server's value of the flag.
        val session = store.session ?: return Result.failure(Exception("未登录"))
        val path = if (kind == "channel") "/v1/channels" else "/v1/groups"
        // Channels are addressed by raw id and groups by group key.
        val id = if (kind == "channel") dialogId else groupKey(dialogId)
        return runCatching {
            val res = api.request("PATCH", path, JSONObject().put("id", id).put("membersCanInvite", enabled).toString(), session.token)
            if (!res.ok) return Result.failure(Exception(JsonParsers.errorOf(res.body, "设置失败")))
            // A reply without the field reads as false, even when enabling was requested.
            Result.success(JSONObject(res.body).optBoolean("membersCanInvite"))
        }.getOrElse { Result.failure(it) }
    }



  /** 设置群全员禁言。返回新的 muteUntil（"forever"/空=开放）。 */
  suspend fun setGroupMuteAll(dialogId: String, muted: Boolean): Result<String> {
    // Success carries the new mute state as the server reports it.
    val s = store.session ?: return Result.failure(Exception("未登录"))
    return try {
      // The group key names the group, and muted is sent as given.
      val body = JSONObject().put("id", groupKey(dialogId)).put("muted", muted).toString()
      val resp = api.request("POST", "/v1/groups/mute", body, s.token)
      if (!resp.ok) return Result.failure(Exception(JsonParsers.errorOf(resp.body, "设置失败")))
      // A blank reply falls back to "forever" when muting and "" when unmuting.
      val until = JSONObject(resp.body).optString("muteUntil").ifBlank { if (muted) "forever" else "" }
      // 发布一条群公告。
      val actor = s.displayName?.ifBlank { null } ?: s.jid.substringBefore("@")
      if (muted) {
        // The mute notice always says "forever", whatever muteUntil the server returned.
        announceGroupNotice(dialogId, "${actor}开启了全员禁言", mapOf("kind" to "group-mute", "actor" to actor, "until" to "forever"))
      } else {
        announceGroupNotice(dialogId, "${actor}关闭了全员禁言", mapOf("kind" to "group-unmute", "actor" to actor))
      }
      Result.success(until)
    } catch (e: Exception) {
      Result.failure(e)
    }
  }

  /**
   * 退出群聊。
   */
  suspend fun leaveGroup(dialogId: String): Result<Unit> {
    // Only the server membership changes here. The local dialog row is left for the caller.
    val s = store.session ?: return Result.failure(Exception("未登录"))
    return try {
      // The group is named by its group key.
      val body = JSONObject().put("id", groupKey(dialogId)).toString()
      val resp = api.request("POST", "/v1/groups/leave", body, s.token)
      if (!resp.ok) return Result.failure(Exception(JsonParsers.errorOf(resp.body, "退出群组失败")))
      Result.success(Unit)
    } catch (e: Exception) {
      Result.failure(e)
    }
  }

  /** 取消订阅频道（POST /v1/channels/:id/leave）。 */
  suspend fun leaveChannel(channelId: String): Result<Unit> {
    // The channel id goes into the path, URL-encoded.
    val s = store.session ?: return Result.failure(Exception("未登录"))
    return try {
      val enc = URLEncoder.encode(channelId, StandardCharsets.UTF_8.name())
      // The request has no body. The id in the path is enough.
      val resp = api.request("POST", "/v1/channels/$enc/leave", token = s.token)
      if (!resp.ok) return Result.failure(Exception(JsonParsers.errorOf(resp.body, "取消订阅失败")))
      Result.success(Unit)
    } catch (e: Exception) {
      Result.failure(e)
    }
  }

  /**
   * 举报截图上传。两段式：申请 role=report 槽位 → PUT 字节。
   * 成功返回存储 id；任一步失败返回 null。
   */
  fun uploadReportImage(bytes: ByteArray, mime: String): String? {
    // Returns the storage id, or null when logged out or on any failure.
    val s = store.session ?: return null
    // A blank MIME type is sent as image/jpeg.
    val ct = mime.ifBlank { "image/jpeg" }
    // The slot is requested with role report and public visibility, sized to the bytes.
    val slotReq = JSONObject().put("size", bytes.size).put("mime", ct).put("role", "report").put("visibility", "public").toString()
    val slotResp = runCatching { api.request("POST", "/v1/storage/slots", slotReq, s.token) }.getOrNull() ?: return null
    val slot = runCatching { JSONObject(slotResp.body) }.getOrNull() ?: return null
    val id = slot.optString("id")
    // A non-2xx status or a slot without an id ends here before any bytes are sent.
    if (!slotResp.ok || id.isBlank()) return null
    val path = "/v1/storage/objects/" + URLEncoder.encode(id, "UTF-8") + "/bytes"
    // A thrown PUT reads as status 0, which fails the 2xx check below.
    val up = runCatching { api.putBytes(path, bytes, ct) }.getOrDefault(0)
    return if (up in 200..299) id else null
  }

  /**
   * 提交举报（POST /v1/reports）。成功返回提示文案（区分首次提交与更新已有举报），失败返回 null。
   * context（peerJid/groupId/channelId）随单提交；attachments 为已上传的存储 id，最多取 3 个。
   */
  suspend fun submitReport(
    targetType: String,
    targetId: String,
    reasonCode: String,
    note: String = "",
    peerJid: String = "",
    groupId: String = "",
    channelId: String = "",
    snapshot: String = "",
    attachments: List<String> = emptyList(),
  ): String? {
    // Returns a result text on success. Returns null when logged out, on a non-2xx status and on
    // any exception.
    val s = store.session ?: return null
    // The reason label comes from the fixed list for the target type. Unknown codes get that
    // list's catch-all label.
    val reason = reportReasonLabel(targetType, reasonCode)
    return try {
      val body = JSONObject()
        .put("targetType", targetType)
        .put("targetId", targetId)
        .put("reasonCode", reasonCode)
        .put("reason", reason)
        .put("note", note.take(500))
      if (snapshot.isNotBlank()) body.put("snapshot", snapshot.take(4000))
      if (attachments.isNotEmpty()) body.put("attachments", JSONArray(attachments.take(3)))
      val context = JSONObject()
      if (peerJid.isNotBlank()) context.put("peerJid", peerJid)
      if (groupId.isNotBlank()) context.put("groupId", groupId)
      if (channelId.isNotBlank()) context.put("channelId", channelId)
      // The context object is added only when at least one of the three ids is set.
      if (context.length() > 0) body.put("context", context)
      val resp = api.request("POST", "/v1/reports", body.toString(), s.token)
      // A merged flag in the reply selects the text for updating an earlier report. An unparseable
      // body counts as a new report.
      if (!resp.ok) null else if (runCatching { JSONObject(resp.body).optBoolean("merged") }.getOrDefault(false))
        "已更新你对该对象的举报" else "已提交举报"
    } catch (e: Exception) {
      null
    }
  }

  /**
   * 用邀请 token 加入频道（`POST /v1/channels/invites/accept`）。
   * 成功返回加入的频道 id 与标题；token 无效/已过期返回失败（"邀请无效或已失效"）。
   */
  suspend fun acceptChannelInvite(token: String): Result<InviteJoin> {
    // Every outcome is a Result. A blank or whitespace token fails before any request.
    val s = store.session ?: return Result.failure(Exception("未登录"))
    val t = token.trim()
    if (t.isBlank()) return Result.failure(Exception("邀请链接无效"))
    return try {
      val body = JSONObject().put("token", t).toString()
      val resp = api.request("POST", "/v1/channels/invites/accept", body, s.token)
      if (!resp.ok) return Result.failure(Exception(JsonParsers.errorOf(resp.body, "邀请无效或已失效")))
      val obj = JSONObject(resp.body)
      val id = obj.optString("id")
      // A 2xx reply without a channel id is also treated as an invalid invite.
      if (id.isBlank()) return Result.failure(Exception("邀请无效或已失效"))
      // The title falls back to a fixed word. already tells the caller the user was subscribed
      // before.
      Result.success(InviteJoin(id, obj.optString("title").ifBlank { "频道" }, obj.optBoolean("already")))
    } catch (e: Exception) {
      Result.failure(e)
    }
  }

  /**
   * 用邀请 token 入群（`POST /v1/groups/invites/accept`）。
   * 成功后在本地建群会话行并通知运行时，返回房间 JID（缺省为群 id）与标题。
   */
  suspend fun acceptGroupInvite(token: String): Result<InviteJoin> {
    // Every outcome is a Result. A blank or whitespace token fails before any request.
    val s = store.session ?: return Result.failure(Exception("未登录"))
    val t = token.trim()
    if (t.isBlank()) return Result.failure(Exception("邀请链接无效"))
    return try {
      val body = JSONObject().put("token", t).toString()
      val resp = api.request("POST", "/v1/groups/invites/accept", body, s.token)
      if (!resp.ok) return Result.failure(Exception(JsonParsers.errorOf(resp.body, "邀请无效或已失效")))
      val obj = JSONObject(resp.body)
      val gid = obj.optString("id")
      if (gid.isBlank()) return Result.failure(Exception("邀请无效或已失效"))
      // The room JID is built from the group id alone. A blank result falls back to the group id
      // below.
      val room = XmppAddresses.roomJid(gid)
      val title = obj.optString("title").ifBlank { "群聊" }
      val pub = obj.optBoolean("public", false)
      // 先落本地会话行。
      val added = local?.ensureGroupDialog(s.jid, room.ifBlank { gid }, title, pub)
      // The runtime is told about the id the store returned, or the same room-or-group id when the
      // store gave nothing back.
      runtime?.touchDialog((added ?: "").ifBlank { room.ifBlank { gid } })
      // The joined group is handed to the runtime for prefetching under the same id, title and
      // public flag.
      runtime?.prefetchJoinedGroup(room.ifBlank { gid }, title, pub)
      // already is taken from the reply, so a repeat accept still succeeds.
      Result.success(InviteJoin(room.ifBlank { gid }, title, obj.optBoolean("already")))
    } catch (e: Exception) {
      Result.failure(e)
    }
  }


    // ===== 已读回执（XEP-0333）=====
    /** 从最新消息往前，对每个不同的发送者发一条 displayed 回执，最多 20 个发送者；频道不发。 */
    private suspend fun ackDisplayed(dialogId: String, kind: String, peer: String, messages: List<ChatMessageDto>) {
        // 频道(丁)直接跳过，永不发 displayed
        if (kind == "channel" || dialogId.startsWith("channel")) return
        // Insertion-ordered set of senders already acknowledged during this walk.
        val seen = LinkedHashSet<String>()
        // Walks from the end of the list back, skipping the user's own rows and rows without an
        // id.
        for (m in messages.asReversed()) {
            if (m.mine || m.id.isBlank()) continue
            // The sender key falls back from id to name to message id, so a row with none of the
            // first two counts as its own sender.
            val from = m.fromId.ifBlank { m.fromName }.ifBlank { m.id }
            // Only the first row met per sender, the newest one, gets a receipt. For example, rows
            // from A, B, A, C get receipts for C, the later A and B.
            if (!seen.add(from)) continue
            ackDisplayedOne(dialogId, kind, peer, m.id)
            // The walk stops once 20 distinct senders have been acknowledged.
            if (seen.size >= 20) break
        }
    }

    suspend fun ackDisplayedOne(dialogId: String, kind: String, peer: String, originId: String) {
        // A blank id has nothing to acknowledge.
        if (originId.isBlank()) return
        if (kind == "chatroom") return // 群聊室跳过已读回执
        if (kind == "channel" || dialogId.startsWith("channel")) return // 频道(丁)不发已读
        val r = runtime ?: return
        // Without a runtime or XMPP client no receipt is sent and no error is raised.
        val xmpp = r.xmpp() ?: return
        // A blank peer is resolved from the stored dialog before the send address is worked out.
        val p = peer.ifBlank { resolvePeerJid(dialogId) }
        val isGroup = im.qilin.app.data.XmppAddresses.isGroup(dialogId, kind, p)
        val target = im.qilin.app.data.XmppAddresses.resolveSendTo(dialogId, kind, p)
        // A dialog whose address does not resolve gets no receipt.
        if (target.isBlank()) return
        // The group flag is passed along with the target and the message id.
        xmpp.sendDisplayed(target, originId, isGroup)
    }

    // ===== MAM 历史（XEP-0313）=====
    /** 经 MAM 拉取某会话历史并解码。before=null 取最新一页，否则取 before 之前的一页。
     *  返回 fold 后的结果；无法解码的消息与被更正的旧消息记入 deletedIds。*/
    private suspend fun loadMamHistory(dialogId: String, kind: String, peer: String, before: Instant? = null): im.qilin.app.data.MessageWire.Folded {
        // One shared empty fold is returned on every early exit, so callers see no messages and no
        // deletions.
        val empty = im.qilin.app.data.MessageWire.Folded(emptyList(), emptySet())
        val session = store.session ?: return empty
        val r = runtime ?: return empty
        // awaitOnline suspends until the runtime is online. If that fails, history is not fetched.
        if (!r.awaitOnline()) return empty
        val xmpp = r.xmpp() ?: return empty
        val isGroup = im.qilin.app.data.XmppAddresses.isGroup(dialogId, kind, peer)
        // Groups query their room JID. Direct chats query the peer JID, or the dialog id when that
        // is itself a JID, and "" otherwise.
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
        // The own nick is the local part of the own JID, the same nick used when sending group
        // messages.
        val ownNick = session.jid.substringBefore("@")
        // 群组地址不是聊天室 JID 时，先加入 MUC 再拉取
        if (isGroup && !im.qilin.app.data.ChatroomWire.isRoomJid(withBare)) {
            // The MUC is joined before the archive query for group addresses that are not chatroom
            // JIDs.
            xmpp.joinMuc(withBare, ownNick)
        }
        // At most 50 rows come back, the newest ones or those before the given instant when paging
        // back.
        val rows = xmpp.mamFetchLatest(withBare, limit = 50, muc = isGroup, nick = ownNick, before = before)
        val deleted = HashSet<String>()
        val pairs = rows.mapNotNull { row ->
            val m = im.qilin.app.data.SessionRuntime.decode(row, dialogId, row.fromName, omemo, session.jid)
            if (m == null) { deleted += row.originId; null }
            else {
                // The correction target comes from the stanza's replace id, or else from the
                // runtime's note made by editText through noteCorrection.
                val tgt = row.replaceId.ifBlank { r.correctionTarget(row.originId).orEmpty() }
                // A correcting row whose own id differs from its target has that own id marked
                // deleted, so only the target row stays in the list.
                if (tgt.isNotBlank() && m.id.isNotBlank() && m.id != tgt) deleted += m.id
                im.qilin.app.data.MessageWire.HistoryRow(m, tgt, row.retractId)
            }
        }
        // The fold applies the corrections and retractions carried by the history rows.
        val folded = im.qilin.app.data.MessageWire.fold(pairs)
        // Ids from the fold and ids found while decoding are joined into one set.
        return folded.copy(deletedIds = folded.deletedIds + deleted)
    }

    // ===== 媒体缓存 =====
    /** 仅查本地缓存，不触发下载。 */
    fun peekMediaCached(objectId: String): File? = mediaCache?.fileFor(objectId)

    /** 带进度与取消地拉取媒体；未登录或无缓存时返回 Failed。 */
    fun fetchMedia(objectId: String, onProgress: (Float) -> Unit, isCancelled: () -> Boolean): MediaFetch {
        // Logged out or without a media cache the result is MediaFetch.Failed. Nothing is
        // downloaded in that case.
        val session = store.session ?: return MediaFetch.Failed
        // The API base and token are passed to the cache, which runs the fetch itself.
        return mediaCache?.fetch(store.apiBase, session.token, objectId, onProgress, isCancelled) ?: MediaFetch.Failed
    }

    /** 确保媒体已缓存到本地；未登录或无缓存时返回 null。 */
    fun ensureMediaCached(objectId: String): File? {
        // Returns null when logged out or when no media cache exists.
        val session = store.session ?: return null
        // The cache receives the API base and token so it can download when the file is not stored
        // yet.
        return mediaCache?.ensureCached(store.apiBase, session.token, objectId)
    }

    /** 媒体字节的访问地址；无缓存时返回空串。 */
    fun mediaBytesUrl(objectId: String): String = mediaCache?.bytesUrl(store.apiBase, objectId) ?: ""

    /**
     * Every outcome is a Result. The channel id goes into the path, URL-encoded.
     */
    suspend fun joinChannel(channelId: String): Result<Unit> {
        val session = store.session ?: return Result.failure(Exception("未登录"))
        return try {
            val seg = URLEncoder.encode(channelId, StandardCharsets.UTF_8.name())
            val resp = api.request("POST", "/v1/channels/$seg/join", token = session.token)
            if (resp.ok) Result.success(Unit) else Result.failure(Exception(JsonParsers.errorOf(resp.body, "订阅失败")))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }



    /**
     * Posts text, with an optional link card, to a channel over REST and stores the echoed post
     * locally.
     */
    suspend fun sendChannelPost(
        channelId: String,
        text: String,
        reuseId: String = "",
        link: MessageWire.LinkCard? = null
    ): SendResult {
        // Logged out is status 401, an empty text is 400 and network or parse errors are 0.
        val session = store.session ?: return SendResult.Err(401, "未登录")
        val body = text.trim()
        if (body.isEmpty()) return SendResult.Err(400, "不能发送空消息")
        return try {
            val eid = URLEncoder.encode(channelId, StandardCharsets.UTF_8.name())
            // A retry passes its earlier id so the server and store see the same post id again.
            val id = if (reuseId.isBlank()) UUID.randomUUID().toString() else reuseId
            val reqObj = JSONObject().put("id", id).put("body", body)
            // The link card goes into the media field in the card's own JSON form.
            link?.let { reqObj.put("media", it.mediaJson()) }
            val reqBody = reqObj.toString()

            val resp = api.request("POST", "/v1/channels/$eid/posts", reqBody, session.token)
            // A non-2xx status keeps the server status and error text.
            if (!resp.ok) return SendResult.Err(resp.status, JsonParsers.errorOf(resp.body, "发帖失败"))
            val raw = JSONObject(resp.body)
            // The server echo is parsed as a post for this channel.
            val parsed = JsonParsers.parseChannelPost(raw, channelId, session.userId)
            // 服务端回显缺链接卡片时补上本地的，并标记为自己发出
            val out = (if (parsed.mediaKind != "link" && link != null) link.applyTo(parsed) else parsed)
                .copy(mine = true)
            // The lambda parameter here is named store and shadows the session store field inside
            // this block.
            local?.let { store ->
                store.saveMessage(session.jid, out, out.id)
                // The dialog preview uses the sent body and the echo's createdAt, or now when that
                // is blank.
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
            SendResult.Err(0, e.message ?: "网络错误")
        }
    }

    // 批量记录频道帖子可见：ids=频道消息 id，返回 map<id,count>；失败返回空。
    suspend fun recordChannelViews(channelId: String, ids: List<String>): Map<String, Int> =
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher. No session or no usable ids gives an empty map.
            val session = store.session ?: return@withContext emptyMap()
            // Ids are trimmed, blanks dropped and duplicates removed, keeping the first order.
            val cleanIds = ids.asSequence().map { it.trim() }.filter { it.isNotEmpty() }.distinct().toList()
            if (cleanIds.isEmpty()) return@withContext emptyMap()
            runCatching {
                // This calls the top-level function of the same name, which takes ids first, then
                // the repository and the channel id.
                recordChannelViews(cleanIds, this@ChatRepository, channelId)
            }.getOrElse { emptyMap() }
        }

    suspend fun loadPostComments(
        channelId: String,
        postId: String,
        offset: Int = 0
    ): Result<CommentPage> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. Every outcome is a Result.
        val session = store.session ?: return@withContext Result.failure(Exception("未登录"))
        val eid = URLEncoder.encode(channelId, StandardCharsets.UTF_8.name())
        val spid = URLEncoder.encode(postId, StandardCharsets.UTF_8.name())
        // A negative offset is treated as 0. The page size is fixed at 30.
        val safeOffset = offset.coerceAtLeast(0)
        val resp = runCatching {
            api.request("GET", "/v1/channels/$eid/posts/$spid/comments?limit=30&offset=$safeOffset", token = session.token)
        }.getOrNull() ?: return@withContext Result.failure(Exception("网络不可用"))
        // An unparseable body becomes an empty object, so the error text and the arrays below fall
        // back to defaults.
        val raw = runCatching { JSONObject(resp.body) }.getOrElse { JSONObject() }
        // A non-2xx status fails with the server message or a fixed text.
        if (!resp.ok) return@withContext Result.failure(Exception(raw.optString("message").ifBlank { "评论加载失败" }))
        val arr = raw.optJSONArray("comments") ?: JSONArray()
        // Entries that are not objects are skipped, and each comment is parsed for this channel.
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
        // Text comments are trimmed and carry no media. Empty results are rejected in
        // postChannelComment.
        postChannelComment(channelId, postId, body.trim(), null)
    }

    // 上传评论媒体后再以带 media 的评论发出
    suspend fun sendChannelCommentMedia(
        channelId: String,
        postId: String,
        text: String,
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
        // The kind is trimmed before the voice check and upload in the top-level helper.
        val kind = mediaKind.trim()
        // Upload, thumbnail and the comment post go through the file-level sendChannelCommentMedia.
        sendChannelCommentMedia(
            kind, this@ChatRepository, channelId, bytes, mime, name, thumbJpeg ?: ByteArray(0), text,
            width, height, groupId, groupIndex, groupCount, postId,
        )
    }


    /**
     * 发送频道帖子评论。
     * @param media 可选媒体块。
     */
    internal fun postChannelComment(
        channelId: String,
        postId: String,
        body: String,
        media: JSONObject? = null,
    ): Result<CommentSent> {
        // Failures carry a display text. There is no status code.
        val s = store.session ?: return Result.failure(Exception("未登录"))
        // A comment needs text or media. Media alone with blank text is allowed.
        if (body.isBlank() && media == null) return Result.failure(Exception("评论不能为空"))
        val encChannel = URLEncoder.encode(channelId, StandardCharsets.UTF_8.name())
        val encPost = URLEncoder.encode(postId, StandardCharsets.UTF_8.name())
        val json = JSONObject()
        // Blank text is left out of the body instead of being sent empty.
        if (body.isNotBlank()) json.put("body", body)
        if (media != null) json.put("media", media)
        val res = runCatching {
            api.request(
                "POST",
                "/v1/channels/$encChannel/posts/$encPost/comments",
                json.toString(),
                s.token,
            )
        }.getOrElse { return Result.failure(Exception("网络不可用")) }
        // An unparseable body becomes an empty object, so the checks below fall back to defaults.
        val root = runCatching { JSONObject(res.body) }.getOrDefault(JSONObject())
        if (!res.ok) {
            val msg = root.optString("message").ifBlank {
                // A 403 without a server message is read as comments being turned off for the
                // channel.
                if (res.status == 403) "该频道已关闭评论" else "发送失败"
            }
            return Result.failure(Exception(msg))
        }
        // A 2xx reply without a comment object is still a failure.
        val o = root.optJSONObject("comment") ?: return Result.failure(Exception("发送失败"))
        return Result.success(
            CommentSent(
                JsonParsers.parseChannelComment(o, channelId, s.userId),
                root.optInt("commentCount", 0).coerceAtLeast(0),
            ),
        )
    }

    /** 发送文本消息，走 REST。 */
    fun sendText(dialogId: String, text: String): SendResult {
        // Logged out is status 401, an empty text is 400 and network or parse errors are 0.
        val s = store.session ?: return SendResult.Err(401, "未登录")
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return SendResult.Err(400, "不能发送空消息")
        if (runtime?.xmpp() != null) {
            dialogId.contains("@")
        }
        return try {
            // The trimmed text is posted to the dialog's messages path over REST.
            val res = api.request(
                "POST",
                Companion.messagesPath(dialogId),
                JsonParsers.sendMessageBody(trimmed),
                s.token,
            )
            if (!res.ok) SendResult.Err(res.status, JsonParsers.errorOf(res.body, "发送失败"))
            else SendResult.Ok(JsonParsers.parseOneMessage(JSONObject(res.body), s.userId))
        } catch (e: Exception) {
            SendResult.Err(0, e.message ?: "网络错误")
        }
    }

    /** 从本地会话记录解析对端 JID（群组返回房间 JID），取不到时返回空串。 */
    suspend fun resolvePeerJid(dialogId: String): String {
        // Returns "" when logged out or when no stored dialog exists.
        val s = store.session ?: return ""
        val jid = s.jid ?: return ""
        val dialog = local?.getDialog(jid, dialogId) ?: return ""
        // A blank stored peer falls back to the dialog id only when that id is itself a JID.
        val peer = dialog.peer.ifBlank { if (dialogId.contains("@")) dialogId else "" }
        // Groups return their room JID. Other peers are returned as stored.
        return if (XmppAddresses.isGroup(dialogId, dialog.kind, peer)) {
            XmppAddresses.roomJid(peer, dialogId)
        } else {
            peer
        }
    }

    /**
     * 重新拉取系统会话（无游标，最新快照）。
     * 失败时返回库内消息（不清空）。
     */
    suspend fun reloadSystemMessages(dialogId: String): List<ChatMessageDto> {
        // Logged out still returns the cached rows, so the screen keeps what it showed.
        val s = store.session ?: return loadCached(dialogId)
        val cached = loadCached(dialogId)
        // The same loader as opening the system dialog is used, so the local rows are replaced on
        // success.
        val result = loadSystemThread(s, dialogId, cached)
        return result.messages
    }

    /** 从服务端加载系统会话流（写入 LocalStore，不做 XMPP MAM）。 */
    private suspend fun loadSystemThread(
        s: AccountSession,
        dialogId: String,
        cached: List<ChatMessageDto>,
    ): OpenResult {
        // Fetches the newest 30 system messages. A thrown request reads as no response.
        val resp = runCatching {
            api.request("GET", "/v1/system/messages?limit=30&offset=0", token = s.token)
        }.getOrNull()
        // Only a 2xx reply is parsed. Anything else leaves remote null.
        val remote = resp?.takeIf { it.ok }?.let { JsonParsers.parseSystemMessages(it.body, dialogId) }
        // hasMore is read from any body. An unparseable or missing body gives false.
        val hasMore = runCatching { JSONObject(resp?.body ?: "").optBoolean("hasMore", false) }.getOrDefault(false)
        // On failure the cache is returned, and fromCache tells the caller whether anything was
        // there.
        if (remote == null) {
            return OpenResult(
                cached,
                fromCache = cached.isNotEmpty(),
            )
        }
        // The newest server page replaces the stored system rows.
        local?.replaceMessages(s.jid, dialogId, remote)
        // 进入系统会话即视为已读
        runCatching {
            // The server read mark is sent only after a successful fetch. Its failure is ignored.
            api.request("POST", "/v1/system/read", "{\"target\":\"message\"}", s.token)
        }
        local?.markDialogRead(s.jid, dialogId)
        return OpenResult(
            messages = remote,
            systemHasMore = hasMore && remote.isNotEmpty(),
        )
    }

    /** 上拉分页：按 offset（服务端已有消息数）向服务端拉更早的系统消息，追加写入 LocalStore。 */
    suspend fun loadOlderSystem(dialogId: String, skipNewest: Int): Pair<List<ChatMessageDto>, Boolean> {
        // Returns the older rows and whether more exist. Any failure gives an empty list and
        // false.
        val s = store.session ?: return emptyList<ChatMessageDto>() to false
        // skipNewest is the count of rows already loaded, used as the server offset. Negative
        // values become 0.
        val offset = skipNewest.coerceAtLeast(0)
        val resp = runCatching {
            api.request("GET", "/v1/system/messages?limit=30&offset=$offset", token = s.token)
        }.getOrNull() ?: return emptyList<ChatMessageDto>() to false
        if (!resp.ok) return emptyList<ChatMessageDto>() to false
        val older = JsonParsers.parseSystemMessages(resp.body, dialogId)
        val hasMore = runCatching { JSONObject(resp.body).optBoolean("hasMore", false) }.getOrDefault(false)
        // Older rows are saved one by one. Unlike the first page, they do not replace the stored
        // rows.
        for (m in older) {
            local?.saveMessage(s.jid, m)
        }
        // hasMore is false for an empty page, which ends paging.
        return older to (hasMore && older.isNotEmpty())
    }

    /**
     * 订阅 runtime 持久化后的新消息（未按 dialogId 过滤）。
     * 返回 null 表示 runtime 不可用，调用方应跳过订阅。
     */
    fun observeDialogMessages(dialogId: String): SharedFlow<ChatMessageDto>? {
        // The flow is shared by all dialogs, so callers filter by dialog id themselves.
        return runtime?.persistedMessages
    }

    /** 所有群组PIN更新事件（用于实时同步） */
    fun observeGroupPins(): SharedFlow<GroupPinUpdate>? {
        return runtime?.groupPins
    }

    /** 自动删除扫帚事件。返回 null 表示 runtime 不可用。 */
    fun observeAutoDeleteSweeps(): SharedFlow<AutoDeleteSweep>? {
        return runtime?.purgedDialogs
    }

    /** 获取群组最新PIN（从缓存） */
    fun cachedGroupPin(dialogId: String): GroupPinUpdate? {
        // Looks up by group key, so a "group-" id and a room JID find the same pin.
        return groupPinCache[groupKey(dialogId)]
    }

    /** 更新群组PIN缓存 */
    fun rememberGroupPin(pin: GroupPinUpdate) {
        // The key comes from the pin's own dialog id.
        groupPinCache[groupKey(pin.dialogId)] = pin
    }

    /**
     * Pins keyed by group key. Written by fetchGroupPin, pinGroupMessage, unpinGroupMessage and
     * rememberGroupPin, and read by cachedGroupPin.
     */
    private val groupPinCache = ConcurrentHashMap<String, GroupPinUpdate>()

    private fun jsonId(o: JSONObject, key: String): String {
        // An absent key gives "".
        val v = o.opt(key) ?: return ""
        return when (v) {
            is Number -> {
                // Whole numbers lose the decimal part. For example, 42.0 becomes "42", while 1.5
                // stays "1.5".
                val l = v.toLong()
                if (l.toDouble() == v.toDouble()) l.toString() else v.toString()
            }
            else -> o.optString(key)
        }
    }

    /**
     * Always returns a pin. An empty origin id and preview stand for no pin or a failed fetch.
     */
    suspend fun fetchGroupPin(dialogId: String): GroupPinUpdate {
        val sess = store.session ?: return GroupPinUpdate(dialogId, "", "")
        // The server is asked by room JID, or by the bare group key when no room JID resolves.
        val roomJid = XmppAddresses.roomJid(groupKey(dialogId), dialogId).ifBlank { groupKey(dialogId) }
        return try {
            val path = "/v1/groups/pin?peer=" + URLEncoder.encode(roomJid, "UTF-8")
            val resp = api.request("GET", path, token = sess.token)
            // A failed status returns an empty pin without touching the cache.
            if (!resp.ok) return GroupPinUpdate(dialogId, "", "")
            // A reply without a pinned object yields empty fields, which is cached as no pin.
            val pinned = JSONObject(resp.body).optJSONObject("pinned")
            val update = GroupPinUpdate(
                dialogId = dialogId,
                originId = pinned?.optString("originId").orEmpty(),
                preview = pinned?.optString("preview").orEmpty(),
            )
            // Only a successful fetch updates the cache.
            groupPinCache[groupKey(dialogId)] = update
            update
        } catch (_: Exception) {
            GroupPinUpdate(dialogId, "", "")
        }
    }

    /**
     * Pins a group message on the server, caches it and posts a notice that is visible only when
     * notify is true.
     */
    suspend fun pinGroupMessage(
        dialogId: String,
        originId: String,
        preview: String,
        notify: Boolean,
    ): Result<GroupPinUpdate> {
        val sess = store.session ?: return Result.failure(Exception("未登录"))
        val roomJid = XmppAddresses.roomJid(groupKey(dialogId), dialogId)
        // Only conference room addresses can be pinned. Other dialogs fail at once.
        if (!roomJid.contains("@conference.")) return Result.failure(Exception("不是群聊"))
        return try {
            val resp = api.request(
                method = "POST",
                path = "/v1/groups/pin",
                body = JSONObject()
                    .put("peer", roomJid)
                    .put("originId", originId)
                    .put("preview", preview.take(200))
                    .toString(),
                token = sess.token,
            )
            if (!resp.ok) return Result.failure(Exception(JsonParsers.errorOf(resp.body, "置顶失败")))
            // The cache is updated only after the server accepted the pin.
            groupPinCache[groupKey(dialogId)] = GroupPinUpdate(dialogId, originId, preview.take(200))
            val actor = sess.displayName.ifBlank { sess.jid.substringBefore("@") }
            // Without notify the body is a single space, and the notice below is stored hidden.
            val payload = if (notify) "${actor}置顶了一条消息" else " "
            announceGroupNotice(
                dialogId,
                payload,
                mapOf(
                    "kind" to "pin",
                    "actor" to actor,
                    "originId" to originId,
                    "preview" to preview.take(200),
                    "notify" to if (notify) "1" else "0",
                ),
                showInChat = notify,
            )
            Result.success(GroupPinUpdate(dialogId, originId, preview.take(200)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Clears the server pin, empties the cached pin and posts a hidden unpin notice.
     */
    suspend fun unpinGroupMessage(dialogId: String): Result<Unit> {
        val sess = store.session ?: return Result.failure(Exception("未登录"))
        // No conference check is made here. announceGroupNotice still skips non-conference
        // addresses.
        val roomJid = XmppAddresses.roomJid(groupKey(dialogId), dialogId)
        return try {
            val resp = api.request(
                method = "DELETE",
                path = "/v1/groups/pin",
                body = JSONObject().put("peer", roomJid).toString(),
                token = sess.token,
            )
            if (!resp.ok) return Result.failure(Exception(JsonParsers.errorOf(resp.body, "取消置顶失败")))
            // The cached pin keeps the dialog id with empty origin id and preview, which means no
            // pin.
            groupPinCache[groupKey(dialogId)] = GroupPinUpdate(dialogId, "", "")
            val actor = sess.displayName.ifBlank { sess.jid.substringBefore("@") }
            // The unpin notice is always hidden: showInChat is false, with a single space as body.
            announceGroupNotice(
                dialogId,
                " ",
                mapOf(
                    "kind" to "unpin",
                    "actor" to actor,
                    "notify" to "0",
                ),
                showInChat = false,
            )
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun observeSystemPull(): SharedFlow<Unit>? = runtime?.systemSignals

    fun observeReceipts(): SharedFlow<String>? = runtime?.receiptDialogIds

    fun observeComposing(): StateFlow<Map<String, Long>>? = runtime?.composingPeers

    suspend fun sendComposing(peerJid: String, composing: Boolean) {
        // Blank addresses and conference rooms are skipped, so typing state goes only to direct
        // peers.
        if (peerJid.isBlank() || peerJid.contains("@conference.")) return
        // Without a runtime or client nothing is sent.
        val sess = runtime?.xmpp() ?: return
        sess.sendChatState(peerJid, composing)
    }

    /**
     * Every call to the chatroom REST endpoints goes through here. Bad input, logout, HTTP errors
     * and exceptions all end as a failed Result whose message is a display text.
     */
    private fun chatroomCall(
        method: String,
        jid: String,
        action: String = "",
        body: JSONObject? = null,
    ): Result<JSONObject> = runCatching {
        // The JID must be a room JID without a resource. require throws inside runCatching, which
        // turns into a failure with that message.
        require(ChatroomWire.isRoomJid(jid) && !jid.contains('/')) { "聊天室地址无效" }
        val token = requireNotNull(store.session?.token) { "未登录" }
        // The path uses the room's local part followed by the action suffix. A null body sends no
        // body.
        val resp = api.request(method, "/v1/chatrooms/" + jid.substringBefore('@') + action, body?.toString(), token)
        if (!resp.ok) {
            // Map the server's error code to a user-facing message
            val code = runCatching { JSONObject(resp.body).optString("error") }.getOrDefault("")
            // Known codes map to fixed texts. Any other code uses the server's error text or a
            // generic failure text.
            val message = when (code) {
                "taken" -> "自定义 ID 已被使用"
                "not-found" -> "聊天室不可访问"
                "bad-handle" -> "自定义 ID 需要 3 到 32 位，由英文字母、数字、.、_、- 组成，并且至少有一个字母"
                "forbidden" -> "没有操作权限"
                "management-pending" -> "操作已提交，服务器将重试，请稍后刷新"
                else -> JsonParsers.errorOf(resp.body, "聊天室操作失败")
            }
            // error throws with the chosen text, and runCatching catches it as the failure.
            error(message)
        }
        // A 2xx body is returned parsed. A parse error also becomes a failure.
        JSONObject(resp.body)
    }

    fun patchChatroom(jid: String, title: String, handle: String, topic: String, about: String): String? {
        // The input helper builds the request body. A null result means the fields failed its
        // checks and nothing is sent.
        val body = ChatroomWire.input(title, handle, topic, about)
            ?: return "请检查名称、自定义 ID、主题和简介"
        // Null means success. Otherwise the failure's message or a fixed text is returned.
        return chatroomCall("PATCH", jid, body = body).exceptionOrNull()?.let { it.message ?: "聊天室保存失败" }
    }

    fun moderateChatroom(
        jid: String,
        action: String,
        userId: String,
        minutes: Int = 0,
        admin: Boolean = false,
    ): String? {
        // The member id must parse as a number. Otherwise the call fails before any request.
        val id = userId.toLongOrNull() ?: return "成员资料无效"
        val body = JSONObject().put("userId", id)
        // Only a mute sends minutes and only an admin change sends the admin flag. Other actions
        // send just the user id.
        if (action == "mute") {
            body.put("minutes", minutes)
        }
        if (action == "admin") {
            body.put("admin", admin)
        }
        // The action string becomes the path suffix, so it must be one the endpoint accepts.
        return chatroomCall("POST", jid, "/$action", body).exceptionOrNull()?.let { it.message ?: "聊天室操作失败" }
    }

    /**
     * Reads one page of chatroom occupants. The page size here is 50, while groups and channels
     * use 30.
     */
    private fun chatroomMembers(jid: String, query: String, offset: Int): MemberPage {
        // Any failure of chatroomCall gives a page with loaded = false.
        val json = chatroomCall(
            "GET",
            jid,
            "/occupants?limit=50&offset=$offset&q=" + URLEncoder.encode(query.trim(), StandardCharsets.UTF_8.name()),
        ).getOrNull() ?: return MemberPage(loaded = false)
        val arr = json.optJSONArray("members")
        val count = arr?.length() ?: 0
        val members = (0 until count).mapNotNull { i ->
            val o = arr?.optJSONObject(i) ?: return@mapNotNull null
            RoomMember(
                userId = jsonId(o, "userId"),
                jid = o.optString("jid"),
                nick = o.optString("name"),
                avatar = o.optString("avatar"),
                status = "",
                isOwner = o.optString("role") == "owner",
                isAdmin = o.optString("role") == "admin",
                muteUntil = o.optString("muteUntil").takeUnless { o.isNull("muteUntil") }.orEmpty(),
            )
        }
        // total defaults to the number of rows on this page.
        val total = json.optInt("total", count)
        // For example, offset 50 with 50 rows and a total of 120 gives 100 < 120, so hasMore is
        // true.
        return MemberPage(members, total, offset + count < total)
    }

    /** Resolves a short link to a dialog preview, or null if it can't be resolved. */
    fun resolveShortLink(url: String): DialogDto? {
        // Only URLs the route helper recognises for this API base are followed. Anything else
        // gives null without a request.
        val path = ChatroomWire.routePath(url, store.apiBase) ?: return null
        val token = store.session?.token ?: return null
        return runCatching {
            val response = api.request("GET", path, token = token)
            // A non-2xx status leaves resolveShortLink with null.
            if (!response.ok) return null
            val body = JSONObject(response.body)
            // A chatroom record is tried first. If it parses, a chatroom dialog is returned and
            // the generic kinds below are skipped.
            ChatroomWire.parse(body)?.let {
                return DialogDto(
                    id = it.jid,
                    title = it.title,
                    kind = "chatroom",
                    peer = it.jid,
                    avatar = it.avatar,
                )
            }
            val kind = body.optString("kind")
            val id = body.optString("id").takeIf { it.isNotBlank() } ?: return null
            // Only chat, group and channel records are accepted. Other kinds give null.
            if (kind !in setOf("chat", "group", "channel")) return null
            // Group ids become "group-" plus the local part, the form groupKey strips again.
            val resolvedId = if (kind == "group") "group-${id.substringBefore('@')}" else id
            DialogDto(
                id = resolvedId,
                title = body.optString("title"),
                kind = kind,
                peer = id,
                isPublic = body.optBoolean("public"),
                joined = if (body.has("joined")) body.optBoolean("joined") else null,
                handle = body.optString("publicId"),
                numId = body.optString("numId"),
                memberCount = body.optInt("memberCount"),
                subscriberCount = body.optInt("subscriberCount"),
            ).also(::rememberPreview)
        }.getOrNull()
    }

    /** Fetches the room record from the server; null unless it matches the given room JID. */
    fun chatroomDetails(jid: String): ChatroomDto? {
        // Non-room JIDs give null without a request.
        if (!ChatroomWire.isRoomJid(jid)) return null
        val token = store.session?.token ?: return null
        return runCatching {
            val slug = jid.substringBefore('@')
            val response = api.request("GET", "/v1/chatrooms/$slug", token = token)
            // A non-2xx status leaves chatroomDetails with null.
            if (!response.ok) return null
            // The record must be for exactly this JID. A mismatch gives null.
            ChatroomWire.parse(JSONObject(response.body))?.takeIf { it.jid == jid }
        }.getOrNull()
    }

    /** Waits up to 12 s for the room to become the active chatroom and reports whether the own role may post. */
    suspend fun awaitChatroomPosting(roomJid: String): Boolean {
        // Polls every 100 ms for at most 12000 ms, about 120 checks. Without a runtime the loop
        // only ends at the timeout.
        val accepted = withTimeoutOrNull(12_000) {
            while (runtime?.activeChatroom != roomJid) delay(100)
            // The role is read only after the room became active, and ChatroomWire.canPost decides
            // whether it may post.
            val role = runtime?.xmpp()?.chatroomRole(roomJid)
            ChatroomWire.canPost(role)
        }
        // A timeout gives null, which reads as not allowed to post.
        return accepted == true
    }

    /** Remove only this account's local dialog cache. */
    suspend fun forgetChatroom(roomJid: String) {
        val clientJid = store.session?.jid ?: return
        // Only the local dialog is deleted. No server call is made.
        local?.deleteDialog(clientJid, roomJid)
        // The runtime is told that the dialog list changed.
        runtime?.touchDialog(roomJid)
    }

    /** Saves the room as a local dialog, but only while the session token still equals expectedToken. */
    suspend fun rememberChatroom(room: ChatroomDto, expectedToken: String?) {
        // If the session changed since the caller read expectedToken, for example after a logout
        // or account switch, the room is not stored under the new account.
        val account = store.session?.takeIf { it.token == expectedToken } ?: return
        val clientJid = account.jid ?: return
        // The local name store here shadows the session store field for the rest of the method.
        val store = local ?: return
        val previous = store.getDialog(clientJid, room.jid)
        // A new chatroom row is built only when none is stored, with a fixed last-message text and
        // the current time.
        val base = previous ?: DialogDto(
            room.jid,
            room.title,
            "chatroom",
            last = "聊天室",
            lastAt = Instant.now().toString(),
        )
        // Title, peer and avatar come from the room. unread is reset to 0 and the room is marked
        // public.
        val updated = base.copy(
            title = room.title,
            peer = room.jid,
            unread = 0,
            isPublic = true,
            avatar = room.avatar,
        )
        // An unchanged row is not written again and the runtime is not notified.
        if (updated == previous) return
        store.saveDialogs(clientJid, listOf(updated))
        runtime?.touchDialog(room.jid)
    }

    /** Joins the group's MUC room, using the local part of the own JID as nickname. */
    suspend fun ensureJoined(dialogId: String, type: String, peer: String) {
        // Non-group dialogs return at once.
        if (!XmppAddresses.isGroup(dialogId, type, peer)) return
        val account = store.session ?: return
        val xmpp = runtime?.xmpp() ?: return
        // A blank peer is resolved from the stored dialog. The room JID also gets the dialog id as
        // a second input.
        val roomJid = XmppAddresses.roomJid(peer.ifBlank { resolvePeerJid(dialogId) }, dialogId)
        if (roomJid.isBlank()) return
        // The nick is the local part of the own JID, matching the nick used when sending.
        xmpp.joinMuc(roomJid, account.jid.substringBefore("@"))
    }

    /** Prepares OMEMO sessions for the own account and for a non-conference peer. */
    fun warmOmemo(peer: String) {
        // Without an OMEMO service nothing is prepared.
        val service = omemo ?: return
        // The connection may be null. It is passed to the service as is.
        val connection = runtime?.xmpp()?.connection()
        val ownJid = store.session?.jid.orEmpty()
        if (ownJid.isNotBlank()) service.warm(ownJid, connection)
        // Conference addresses are skipped, because group messages here are sent unencrypted.
        peer.trim().takeIf { it.isNotBlank() && !it.contains("@conference.") }?.let {
            service.warm(it, connection)
        }
    }



    /** 发送文本：频道走频道发布，收藏夹只写本地，其余经 XMPP 发送（单聊先做 OMEMO 加密）。 */
    suspend fun sendTextPreferXmpp(
        dialogId: String,
        peerJid: String,
        text: String,
        kind: String,
        reply: ReplyRef? = null,
        forward: ForwardRef? = null,
        reuseId: String = "",
        link: MessageWire.LinkCard? = null,
    ): SendResult {
        // Logged out is status 401 and empty text is 400. Later failures return Failed with the
        // locally saved row.
        val session = store.session ?: return SendResult.Err(401, "未登录")
        val body = text.trim()
        if (body.isEmpty()) return SendResult.Err(400, "不能发送空消息")

        // A blank kind is looked up from the stored dialog.
        val effectiveKind = kind.ifBlank { local?.getDialog(session.jid, dialogId)?.kind.orEmpty() }
        if (effectiveKind == "channel") {
            // Channel posts go over REST. The reply and forward refs are not used on that path.
            return sendChannelPost(dialogId, body, reuseId, link)
        }
        // The saved dialog never leaves the device. The row is stored with its preview and
        // returned as sent.
        if (effectiveKind == "saved" || dialogId == "saved") {
            // A retry keeps its earlier id.
            val msgId = reuseId.ifBlank { UUID.randomUUID().toString() }
            // A blank dialog id is stored as "saved".
            val saved = dialogId.ifBlank { "saved" }
            val dto = ChatMessageDto(
                id = msgId,
                dialogId = saved,
                fromId = session.userId,
                fromName = session.displayName,
                text = body,
                createdAt = Instant.now().toString(),
                mine = true,
                replyToId = reply?.id.orEmpty(),
                replyToJid = reply?.jid.orEmpty(),
                replyToName = reply?.name.orEmpty(),
                replyToBody = reply?.body.orEmpty(),
                forwardFromJid = forward?.jid.orEmpty(),
                forwardFromName = forward?.name.orEmpty(),
            )
            // The preview is marked read and mine and keeps the unread count.
            local?.apply {
                saveMessage(session.jid, dto, msgId)
                applyIncomingPreview(
                    session.jid, saved, body, dto.createdAt, session.displayName,
                    mine = true, preserveUnread = true, markRead = true, originId = msgId,
                )
            }
            return SendResult.Ok(dto)
        }

        // A blank peer is resolved from the stored dialog.
        val resolvedPeer = peerJid.ifBlank { resolvePeerJid(dialogId) }
        val to = XmppAddresses.resolveSendTo(dialogId, effectiveKind, resolvedPeer)
        val isGroup = XmppAddresses.isGroup(dialogId, effectiveKind, to)
        // Chatroom messages are refused unless that room is the runtime's active chatroom.
        if (ChatroomWire.isRoomJid(to) && runtime?.activeChatroom != to) {
            return SendResult.Err(403, "请先进入聊天室")
        }
        // No address to send to means no local row is written.
        if (to.isBlank()) return SendResult.Err(0, "缺少对方地址，无法发送")

        // The origin id is kept for the local row, the stanza and history, so a resend through
        // reuseId overwrites the same message.
        val originId = reuseId.ifBlank { UUID.randomUUID().toString() }
        var localDto = ChatMessageDto(
            id = originId,
            dialogId = dialogId,
            fromId = session.userId,
            fromName = session.displayName,
            text = body,
            createdAt = Instant.now().toString(),
            mine = true,
            replyToId = reply?.id.orEmpty(),
            replyToJid = reply?.jid.orEmpty(),
            replyToName = reply?.name.orEmpty(),
            replyToBody = reply?.body.orEmpty(),
            forwardFromJid = forward?.jid.orEmpty(),
            forwardFromName = forward?.name.orEmpty(),
        )
        // A link card may rewrite the local row. A null result keeps the row as it was.
        if (link != null) link.applyTo(localDto)?.let { localDto = it }

        // The row is saved before sending, with the failed flag cleared, so the message shows at
        // once. Each failure below sets the flag back to true.
        local?.saveMessage(session.jid, localDto.copy(sendFailed = false), originId)
        local?.setSendFailed(session.jid, originId, false)

        // 未认证时先等待上线，仍不在线则标记发送失败
        if (runtime == null ||
            (runtime.xmpp()?.connection()?.isAuthenticated != true && !runtime.awaitOnline())
        ) {
            // The stored row is marked failed, so resendFailed can find it later.
            local?.setSendFailed(session.jid, originId, true)
            return SendResult.Failed(localDto.copy(sendFailed = true), "消息通道未连接，请检查网络后重试")
        }
        // The client is read again after waiting, because awaitOnline may have set it up.
        val xepClient = runtime.xmpp() ?: run {
            local?.setSendFailed(session.jid, originId, true)
            return SendResult.Failed(localDto.copy(sendFailed = true), "消息通道未连接，请稍后重试")
        }

        // Direct messages are OMEMO-encrypted. Groups send the plain body.
        val wire = if (!isGroup) {
            try {
                val service = omemo
                // Without an OMEMO service a direct message is never sent in plain text; it fails.
                if (service == null) {
                    local?.setSendFailed(session.jid, originId, true)
                    return SendResult.Failed(localDto.copy(sendFailed = true), "本机加密未就绪")
                }
                // A link card builds its own payload. Otherwise the plain text payload with reply
                // and forward is used.
                val payload = link?.payloadJson(body, reply, forward)
                    ?: MessageWire.textPayload(body, reply, forward)
                service.encryptPayload(to, payload, xepClient.connection())
            } catch (e: Exception) {
                // An encryption error marks the row failed and returns the exception's message.
                local?.setSendFailed(session.jid, originId, true)
                return SendResult.Failed(localDto.copy(sendFailed = true), e.message ?: "加密失败")
            }
        } else body

        // Reply, forward and link attributes travel as stanza extras next to the body.
        val extras = WireExtras(
            reply = reply,
            forward = forward,
            link = link?.wireAttrs(),
        )
        // Both sends pass the origin id. Groups also pass the own nick.
        val send = if (isGroup) {
            xepClient.sendGroupChat(to, wire, session.jid.substringBefore("@"), extras, originId)
        } else {
            xepClient.sendChat(to, wire, extras, originId)
        }
        // A failed send marks the row failed and returns the error's message or a fixed text.
        if (!send.isSuccess) {
            local?.setSendFailed(session.jid, originId, true)
            return SendResult.Failed(
                localDto.copy(sendFailed = true),
                send.exceptionOrNull()?.message ?: "XMPP 发送失败",
            )
        }

        // History gets the plain body for groups and the encrypted payload for direct messages,
        // with a matching encrypted flag.
        recordHistory(originId, to, if (isGroup) body else wire, encrypted = !isGroup)
        // The preview text comes from the local row, so link and reply rows get their own preview
        // form.
        local?.applyIncomingPreview(
            session.jid, dialogId, MessageWire.previewText(localDto), localDto.createdAt,
            session.displayName, mine = true, preserveUnread = true, markRead = true,
            originId = originId,
        )
        return SendResult.Ok(localDto)
    }



    suspend fun resendFailed(dialogId: String, kind: String, peer: String, originId: String): SendResult {
        // Only the user's own rows already marked failed can be resent.
        val session = store.session ?: return SendResult.Err(401, "未登录")
        val dto = local?.message(session.jid, originId) ?: return SendResult.Err(404, "消息不存在")
        if (!dto.mine || !dto.sendFailed) return SendResult.Err(400, "不是失败消息")
        // The flag is cleared first. sendTextPreferXmpp sets it again if the resend fails.
        local?.setSendFailed(session.jid, originId, false)
        // Reply and forward refs are rebuilt from the stored row's fields.
        val reply = dto.replyToId.ifBlank { null }?.let {
            ReplyRef(it, dto.replyToJid, dto.replyToName, dto.replyToBody)
        }
        val forward = if (dto.forwardFromJid.isNotBlank() || dto.forwardFromName.isNotBlank())
            ForwardRef(dto.forwardFromJid, dto.forwardFromName) else null
        // A link card is rebuilt only for link rows with a URL that is not a private invite link.
        val link = if (dto.mediaKind == "link" && dto.linkUrl.isNotBlank() &&
            !MessageWire.isPrivateInviteUrl(dto.linkUrl)
        ) MessageWire.LinkCard(
            kind = dto.linkKind.ifBlank { "web" },
            url = dto.linkUrl,
            title = dto.title,
            about = dto.linkAbout,
            siteName = dto.linkSiteName,
            avatar = dto.linkAvatar,
            channelId = dto.linkChannelId,
            groupId = dto.linkGroupId,
            inviteToken = dto.linkInviteToken,
            subscriberCount = dto.linkSubscriberCount,
            memberCount = dto.linkMemberCount,
            isPublic = dto.linkIsPublic,
        ) else null
        // The origin id is passed as reuseId, so the resend keeps the same message id.
        return sendTextPreferXmpp(dialogId, peer, dto.text, kind, reply, forward, originId, link)
    }

    /**
     * Uploads bytes in two steps, a slot request and then a PUT. Returns the object id and stores
     * the bytes in the media cache on success.
     */
    internal fun uploadObject(token: String, peer: String, bytes: ByteArray, mime: String, name: String, durationMs: Long,
                             role: String = "", visibility: String = "", parentId: String = ""): Result<String> {
        // The peer is sent both as chatId and as peer.
        val body = JSONObject().put("size", bytes.size).put("mime", mime).put("name", name).put("chatId", peer).put("peer", peer)
        // Only a positive duration is sent.
        if (durationMs > 0) body.put("durationMs", durationMs)
        // Room peers always send a role, "full" when none was given.
        if (role.isNotBlank() || ChatroomWire.isRoomJid(peer)) body.put("role", role.ifBlank { "full" })
        if (visibility.isNotBlank()) body.put("visibility", visibility)
        if (parentId.isNotBlank()) body.put("parentId", parentId)
        // A thrown slot request fails with a fixed network text.
        val r = runCatching { api.request("POST", "/v1/storage/slots", body.toString(), token) }.getOrNull()
            ?: return Result.failure(Exception("网络不可用"))
        val slot = runCatching { JSONObject(r.body) }.getOrDefault(JSONObject())
        if (!r.ok || slot.optString("id").isBlank())
            // The failure text is the server's message, then its error code, then a fixed quota
            // text.
            return Result.failure(Exception(slot.optString("message").ifBlank { slot.optString("error") }.ifBlank { "配额不足" }))
        val id = slot.optString("id")
        // This public upload path is used when the slot gives no putUrl, and as a retry target for
        // non-room peers.
        val publicPut = "/v1/storage/objects/" + java.net.URLEncoder.encode(id, "UTF-8") + "/bytes"
        val put = slot.optString("putUrl").ifBlank { publicPut }
        // 群聊：仅接受 chatroom 槽位的 putUrl，上传失败时不回退到公共地址。
        val roomSlot = ChatroomWire.isRoomJid(peer)
        // The token is sent with the PUT only for room slots.
        val authForPut = if (roomSlot) token else null
        if (roomSlot) {
            val slotPutUrl = slot.optString("putUrl")
            // Room uploads need a chatroom-pool slot with its own putUrl. Otherwise the upload
            // fails before sending bytes.
            if (slot.optString("pool") != "chatroom" || slotPutUrl.isBlank()) {
                return Result.failure(Exception("聊天室上传地址无效"))
            }
        }
        // A thrown PUT reads as status 0.
        var putStatus = runCatching { api.putBytes(put, bytes, mime, token = authForPut) }.getOrDefault(0)
        // A failed non-room PUT to the slot's own URL is retried once against the public path,
        // without the token.
        if (!roomSlot && putStatus !in 200..299 && put != publicPut) {
            putStatus = runCatching { api.putBytes(publicPut, bytes, mime) }.getOrDefault(0)
        }
        if (putStatus !in 200..299) return Result.failure(Exception("上传失败"))
        // The uploaded bytes go into the media cache under the new id, so the sender does not
        // download them again.
        mediaCache?.put(id, bytes)
        return Result.success(id)
    }

    /** 有客户端生成的 JPEG 缩略图时优先上传；否则请服务端处理生成。 */
    internal fun resolveThumb(token: String, peer: String, objectId: String, mediaKind: String, mime: String,
                             given: String, jpeg: ByteArray?, skip: Boolean): Result<String> {
        // A caller-given thumbnail id is used as is, with no upload.
        if (given.isNotBlank()) return Result.success(given)
        val r2ForVision = mediaKind == "image" || mediaKind == "video"
        // Only image or video kinds with an image or video MIME type get a thumbnail. skip returns
        // "" at once.
        if (!r2ForVision || (!mime.startsWith("image/") && !mime.startsWith("video/")) || skip) {
            return Result.success("")
        }
        var thumbId = ""
        // A client JPEG is uploaded first as a public thumb object linked to the parent object. A
        // failed upload falls through to the server.
        if (jpeg != null && jpeg.isNotEmpty()) {
            val uploaded =
                uploadObject(
                    token,
                    peer,
                    jpeg,
                    "image/jpeg",
                    "thumb.jpg",
                    0L,
                    role = "thumb",
                    visibility = "public",
                    parentId = objectId,
                ).getOrNull()
            if (uploaded != null) thumbId = uploaded
        }
        if (thumbId.isBlank()) {
            // Without a client thumbnail the server is asked to make one.
            thumbId = processThumb(token, objectId)
        }
        if (thumbId.isBlank()) {
            // If neither step produced an id, the send fails with a text chosen by kind.
            val msg = if (mediaKind == "video") "视频封面生成失败" else "缩略图生成失败"
            return Result.failure(Exception(msg))
        }
        return Result.success(thumbId)
    }

    /** 请服务端为对象生成缩略图，返回缩略图对象 id；失败时返回空串。 */
    private fun processThumb(token: String, objectId: String): String {
        // Path of the object's process action, with the id URL-encoded.
        val path = "/v1/storage/objects/" + URLEncoder.encode(objectId, StandardCharsets.UTF_8.name()) + "/process"
        // A thrown request gives "".
        val r = runCatching { api.request("POST", path, token = token) }.getOrNull() ?: return ""
        if (!r.ok) return ""
        val j = runCatching { JSONObject(r.body) }.getOrDefault(JSONObject())
        // A reply without the field gives "".
        return j.optString("thumbObjectId", "")
    }


    // This section holds the code that
    // builds and stores a media message, either as a direct message or as a channel
    // post, and that writes a JSON description of the media for channel posts.
    // Members declared elsewhere in the class that this part uses:
    //   uploadObject(token, peer, bytes, mime, name, durationMs, ...): Result<String>
    //   resolveThumb(token, peer, objectId, mediaKind, mime, given, jpeg, skip): Result<String>
    //   sealed class SendResult

    private suspend fun sendLocalPoolMedia(
        session: AccountSession,
        dialogId: String,
        chatId: String,
        channel: Boolean,
        mediaKind: String,
        bytes: ByteArray,
        mime: String,
        name: String,
        durationMs: Long,
        waveform: List<Int>,
        reply: ReplyRef?,
        forward: ForwardRef?,
        groupId: String,
        groupIndex: Int,
        groupCount: Int,
        reuseObjectId: String,
        thumbObjectId: String,
        width: Int,
        height: Int,
        caption: String,
        title: String,
        artist: String,
        sizeHint: Long,
        thumbJpeg: ByteArray?,
    ): SendResult {
        // A blank pool chat id gives a fixed error chosen by whether this is a channel.
        if (chatId.isBlank()) {
            return SendResult.Err(0, if (channel) "缺少频道" else "无法保存")
        }

        // A reused object is not uploaded again.
        val objectId = if (reuseObjectId.isNotBlank()) {
            reuseObjectId
        } else {
            uploadObject(session.token, chatId, bytes, mime, name, durationMs).getOrElse {
                return SendResult.Err(0, it.message ?: "上传失败")
            }
        }
        // Reusing an object skips thumbnail generation. A caller-given thumbnail id is still kept.
        val thumbId = resolveThumb(session.token, chatId, objectId, mediaKind, mime, thumbObjectId, thumbJpeg, reuseObjectId.isNotBlank())
            .getOrElse { return SendResult.Err(0, it.message ?: "缩略图生成失败") }

        // The size comes from the bytes, or from sizeHint when no bytes were passed, as with a
        // reused object.
        val media = MediaWire.Media(
            kind = mediaKind,
            id = objectId,
            name = name,
            mime = mime,
            size = if (bytes.isNotEmpty()) bytes.size.toLong() else sizeHint,
            thumbObjectId = thumbId,
            durationMs = durationMs,
            width = width,
            height = height,
            caption = caption,
            title = title,
            artist = artist,
            groupId = groupId,
            groupIndex = groupIndex,
            groupCount = groupCount,
            waveform = waveform,
        )

        // Direct pool media is stored locally only. No XMPP send and no history record happen on
        // this path.
        if (!channel) {
            // The client id is new on every call. reuseObjectId reuses the file, not the message
            // id.
            val clientId = UUID.randomUUID().toString()
            // Direct media without a dialog goes to the "saved" dialog.
            val targetDialogId = dialogId.ifBlank { "saved" }
            val msg = MediaWire.toDto(
                ChatMessageDto(
                    id = clientId,
                    dialogId = targetDialogId,
                    fromId = session.userId,
                    fromName = session.displayName,
                    text = "",
                    createdAt = java.time.Instant.now().toString(),
                    mine = true,
                    replyToId = reply?.id.orEmpty(),
                    replyToJid = reply?.jid.orEmpty(),
                    replyToName = reply?.name.orEmpty(),
                    replyToBody = reply?.body.orEmpty(),
                    forwardFromJid = forward?.jid.orEmpty(),
                    forwardFromName = forward?.name.orEmpty(),
                ),
                media,
            )
            // The client id doubles as the sync token.
            local?.saveMessage(session.jid, msg, syncToken = clientId)
            local?.applyIncomingPreview(
                accountJid = session.jid,
                dialogId = targetDialogId,
                preview = MessageWire.previewText(msg),
                createdAt = msg.createdAt,
                senderName = session.displayName,
                mine = true,
                preserveUnread = true,
                markRead = true,
                originId = clientId,
            )
            return SendResult.Ok(msg)
        }

        // The channel post body is the caption, else the file name, else a fixed word.
        val bodyText = caption.ifBlank { name }.ifBlank { "文件" }
        val payload = JSONObject()
            .put("body", bodyText)
            .put("media", channelPostMedia(media))
        // The dialog id is the channel id here.
        val encodedId = URLEncoder.encode(dialogId, StandardCharsets.UTF_8.name())
        val resp = runCatching {
            api.request("POST", "/v1/channels/$encodedId/posts", payload.toString(), session.token)
        }.getOrNull() ?: return SendResult.Err(0, "网络不可用")
        if (!resp.ok) return SendResult.Err(resp.status, JsonParsers.errorOf(resp.body, "发帖失败"))
        val obj = runCatching { JSONObject(resp.body) }.getOrNull() ?: JSONObject()
        // The echoed post is marked as the user's own, and the forward source is copied in from
        // the caller.
        val msg = JsonParsers.parseChannelPost(obj, dialogId, session.userId)
            .copy(mine = true, forwardFromJid = forward?.jid.orEmpty(), forwardFromName = forward?.name.orEmpty())
        // The server's post id is used as the sync token.
        local?.saveMessage(session.jid, msg, syncToken = msg.id)
        local?.applyIncomingPreview(
            accountJid = session.jid,
            dialogId = dialogId,
            preview = MessageWire.previewText(msg),
            createdAt = msg.createdAt.ifBlank { java.time.Instant.now().toString() },
            senderName = session.displayName,
            mine = true,
            preserveUnread = true,
            markRead = true,
            originId = msg.id,
        )
        return SendResult.Ok(msg)
    }

    /**
     * Builds the media JSON for channel posts and comments. Only the five core fields are always
     * present.
     */
    @PublishedApi internal fun channelPostMedia(media: MediaWire.Media): JSONObject {
        val obj = JSONObject()
            .put("fileId", media.id)
            .put("fileName", media.name)
            .put("mime", media.mime)
            .put("mediaKind", media.kind)
            .put("size", media.size)
        // Optional fields appear only when set: non-blank strings, positive numbers, a non-empty
        // waveform.
        if (media.thumbObjectId.isNotBlank()) obj.put("thumbObjectId", media.thumbObjectId)
        if (media.durationMs > 0) obj.put("durationMs", media.durationMs)
        if (media.width > 0) obj.put("width", media.width)
        if (media.height > 0) obj.put("height", media.height)
        // The caption is cut to 1024 characters here as well.
        if (media.caption.isNotBlank()) obj.put("caption", media.caption.take(1024))
        if (media.title.isNotBlank()) obj.put("title", media.title)
        if (media.artist.isNotBlank()) obj.put("artist", media.artist)
        // Group fields are sent only with a group id. The index needs to be 0 or more and the
        // count more than 0.
        if (media.groupId.isNotBlank()) {
            obj.put("groupId", media.groupId)
            if (media.groupIndex >= 0) obj.put("groupIndex", media.groupIndex)
            if (media.groupCount > 0) obj.put("groupCount", media.groupCount)
        }
        if (media.waveform.isNotEmpty()) {
            val wf = JSONArray()
            media.waveform.forEach { wf.put(it) }
            obj.put("waveform", wf)
        }
        return obj
    }

    /**
     * 发送媒体消息：上传或复用对象 -> 非群聊时 OMEMO 加密 payload 作为 body -> 附件属性进 extensions -> 投递。
     * - 成功：[SendResult.Ok]；
     * - 失败：[SendResult.Err]。
     */
    suspend fun sendMedia(
        dialogId: String, peerJid: String, dialogKind: String,
        mediaKind: String, bytes: ByteArray, mime: String, name: String, durationMs: Long,
        waveform: List<Int>?, reply: ReplyRef?, forward: ForwardRef?,
        groupId: String? = null, groupIndex: Int = 0, groupCount: Int = 0,
        /** 非空：复用已有服务端对象；发往聊天室时改为读取本地缓存的原件重新上传。 */
        reuseObjectId: String = "",
        /** 非空：复用发送者侧缩略图对象。 */
        thumbObjectId: String = "",
        /** 客户端已知的原件分辨率。 */
        width: Int = 0,
        height: Int = 0,
        caption: String? = null, title: String? = null, artist: String? = null,
        sizeHint: Long = 0L,
        thumbJpeg: ByteArray? = null,
    ): SendResult = withContext(Dispatchers.IO) {
        // Logged out is status 401. Every other failure here is an Err; unlike text sends, no
        // local row is saved first.
        val sess = store.session ?: return@withContext SendResult.Err(401, "未登录")
        // dialogKind 为空时回退到本地缓存的会话类型
        val kind = dialogKind.ifBlank { local?.getDialog(sess.jid, dialogId)?.kind.orEmpty() }
        // A dialog that has a storage-pool chat id is handled locally or as a channel post,
        // without XMPP.
        StoragePoolOps.uploadChatId(kind, dialogId)?.let { cid ->
            val isChannel = kind == "channel"
            // Voice is refused for pool dialogs where StoragePoolOps blocks it.
            if (StoragePoolOps.voiceBlocked(kind, dialogId) && mediaKind == "voice")
                return@withContext SendResult.Err(0, "当前不能发语音")
            return@withContext sendLocalPoolMedia(
                sess, dialogId, cid, isChannel, mediaKind, bytes, mime, name, durationMs,
                waveform.orEmpty(), reply, forward, groupId.orEmpty(), groupIndex, groupCount,
                reuseObjectId, thumbObjectId, width, height,
                caption.orEmpty(), title.orEmpty(), artist.orEmpty(), sizeHint, thumbJpeg,
            )
        }
        // An explicit peer wins. Otherwise it is resolved from the stored dialog.
        val peer = if (peerJid.isNotBlank()) peerJid else resolvePeerJid(dialogId)
        val to = XmppAddresses.resolveSendTo(dialogId, kind, peer)
        if (to.isBlank()) return@withContext SendResult.Err(0, "缺少对方地址，无法发送")
        val isGroup = XmppAddresses.isGroup(dialogId, kind, to)
        // Without a runtime there is no send path at all.
        val rt = runtime ?: return@withContext SendResult.Err(0, "消息通道未连接，请检查网络后重试")
        val connected = rt.xmpp()?.connection()?.isAuthenticated == true
        // awaitOnline is awaited only when the connection is not already authenticated.
        if (!connected && !rt.awaitOnline())
            return@withContext SendResult.Err(0, "消息通道未连接，请检查网络后重试")
        val client = rt.xmpp() ?: return@withContext SendResult.Err(0, "消息通道未连接，请稍后重试")
        // Chatroom media needs the room to be active and the own role to be allowed to post.
        if (ChatroomWire.isRoomJid(to) &&
            (rt.activeChatroom != to || !ChatroomWire.canPost(client.chatroomRole(to)))
        ) return@withContext SendResult.Err(403, "当前无法在聊天室发言")
        // A chatroom cannot reuse a server object directly, so the cached original is uploaded
        // again.
        val reuseChatroom = ChatroomWire.isRoomJid(to) && reuseObjectId.isNotBlank()
        // 聊天室复用对象时读取本地缓存的原件字节重新上传
        val sendBytes = if (reuseChatroom) {
            // If the original is not cached or cannot be read, the send fails with 404.
            ensureMediaCached(reuseObjectId)?.runCatching { readBytes() }?.getOrNull()
                ?: return@withContext SendResult.Err(404, "附件已过期或无法下载")
        } else bytes
        // Outside chatrooms a reused object id is used as is. Everything else is uploaded to the
        // target address.
        val objectId = if (reuseObjectId.isNotBlank() && !reuseChatroom) reuseObjectId else
            uploadObject(sess.token, to, sendBytes, mime, name, durationMs)
                .getOrElse { return@withContext SendResult.Err(0, it.message ?: "上传失败") }
        // Chatroom reuse drops the given thumbnail id and uploads the cached thumbnail bytes
        // instead. Other reuse keeps the given id and skips generation.
        val thumbId = resolveThumb(
            sess.token, to, objectId, mediaKind, mime,
            if (reuseChatroom) "" else thumbObjectId,
            if (reuseChatroom && thumbObjectId.isNotBlank())
                ensureMediaCached(thumbObjectId)?.runCatching { readBytes() }?.getOrNull()
            else thumbJpeg,
            skip = reuseObjectId.isNotBlank() && !reuseChatroom,
        ).getOrElse { return@withContext SendResult.Err(0, it.message ?: "缩略图生成失败") }
        val media = MediaWire.Media(
            mediaKind, objectId, name, mime,
            // 字节为空时使用调用方给出的大小
            size = if (sendBytes.isNotEmpty()) sendBytes.size.toLong() else sizeHint,
            thumbObjectId = thumbId, durationMs = durationMs, width = width, height = height,
            waveform = waveform.orEmpty(), caption = caption.orEmpty(), title = title.orEmpty(), artist = artist.orEmpty(),
            groupId = groupId.orEmpty(), groupIndex = groupIndex, groupCount = groupCount,
        )
        val body: String
        if (isGroup) {
            // Groups send the media as its plain wire text.
            body = MediaWire.wireText(media)
        } else {
            val oe = omemo ?: return@withContext SendResult.Err(0, "本机加密未就绪")
            try {
                // Direct media encrypts a payload that includes reply and forward.
                body = oe.encryptPayload(to, MediaWire.payload(media, reply, forward), client.connection())
            } catch (e: Exception) {
                return@withContext SendResult.Err(0, e.message ?: "加密失败")
            }
        }
        // File attributes also travel as stanza extras.
        val pairs = MediaWire.fileAttrs(media)
        val extras = WireExtras(reply = reply, forward = forward, file = pairs)
        // No id is passed, so the origin id comes from the send result and is used for history and
        // the local row.
        val originId = (if (isGroup)
            client.sendGroupChat(to, body, sess.jid.substringBefore("@"), extras)
        else client.sendChat(to, body, extras))
            .getOrElse { return@withContext SendResult.Err(0, it.message ?: "XMPP 发送失败") }
        // History gets the body as sent, plain for groups and encrypted for direct chats.
        recordHistory(originId, to, body, encrypted = !isGroup)
        val out = MediaWire.toDto(
            ChatMessageDto(
                id = originId, dialogId = dialogId, fromId = sess.userId,
                fromName = sess.displayName, text = "",
                createdAt = Instant.now().toString(), mine = true,
                replyToId = reply?.id ?: "", replyToJid = reply?.jid ?: "",
                replyToName = reply?.name ?: "", replyToBody = reply?.body ?: "",
                forwardFromJid = forward?.jid ?: "", forwardFromName = forward?.name ?: "",
            ), media,
        )
        // The row is stored only after a successful send, under the origin id.
        local?.saveMessage(sess.jid, out, originId)
        local?.applyIncomingPreview(
            sess.jid, dialogId, MessageWire.previewText(out), out.createdAt,
            sess.displayName, mine = true,
            markRead = true, preserveUnread = true, originId = originId,
        )
        SendResult.Ok(out)
    }

    /**
     * 把发出的消息尽力上报到服务端历史：群聊房间地址不上报；未加密的 conference 会话附带 publicRoom 标识。
     * 失败静默。
     */
    private fun recordHistory(originId: String, peer: String, body: String, encrypted: Boolean) {
        // Chatroom JIDs are not recorded.
        if (ChatroomWire.isRoomJid(peer)) return
        val session = store.session ?: return
        // A missing token skips the record.
        val token = session.token ?: return
        val body0 = JSONObject().put("originId", originId).put("peer", peer).put("body", body).put("encrypted", encrypted)
        // Unencrypted conference peers also send publicRoom, the local part of the peer.
        if (!encrypted && peer.contains("conference.")) body0.put("publicRoom", peer.substringBefore("@"))
        // The request runs on the background IO scope. Errors are dropped.
        background.launch {
            runCatching { api.request("POST", "/v1/history", body0.toString(), token) }
            Unit
        }
    }

    /** 修改自己发出的文字消息：远端按原 id 发送更正，本地同步更新。 */
    suspend fun editText(
        dialogId: String,
        kind: String,
        peer: String,
        targetId: String,
        text: String,
    ): EditResult {
        // Every failure returns a display text.
        val session = store.session ?: return EditResult.Err("未登录")
        val newBody = text.trim()
        // The edit is trimmed. An empty edit is refused.
        if (newBody.isEmpty()) return EditResult.Err("不能发送空消息")
        // Only stored messages can be edited.
        val old = local?.message(session.jid, targetId) ?: return EditResult.Err("消息不存在")
        if (!old.mine || old.deleted) return EditResult.Err("不能编辑这条消息")
        // Rows with a file id are refused, so only text messages are edited.
        if (old.fileId.isNotBlank()) return EditResult.Err("媒体消息不能编辑")
        val xmppRuntime = runtime ?: return EditResult.Err("消息通道未连接，请检查网络后重试")
        val xmpp0 = xmppRuntime.xmpp()
        val connection = xmpp0?.connection()
        // awaitOnline is awaited only when there is no authenticated connection.
        if (connection == null || !connection.isAuthenticated) {
            if (!xmppRuntime.awaitOnline()) return EditResult.Err("消息通道未连接，请检查网络后重试")
        }
        // The client is read again after waiting.
        val xmpp = xmppRuntime.xmpp() ?: return EditResult.Err("消息通道未连接，请稍后重试")
        val raw = if (peer.isBlank()) resolvePeerJid(dialogId) else peer
        val sendTo = XmppAddresses.resolveSendTo(dialogId, kind, raw)
        val isGroup = XmppAddresses.isGroup(dialogId, kind, sendTo)
        // An edit to a dialog without an address is refused before anything is encrypted.
        if (sendTo.isBlank()) return EditResult.Err("缺少对方地址，无法发送")
        // Group edits send plain text. Direct edits are encrypted like new messages.
        val wire = if (isGroup) {
            newBody
        } else {
            try {
                val service = omemo ?: return EditResult.Err("本机加密未就绪")
                service.encryptPayload(sendTo, MessageWire.textPayload(newBody), xmpp.connection())
            } catch (e: Exception) {
                return EditResult.Err(e.message ?: "加密失败")
            }
        }
        // The extras carry the id of the message being corrected.
        val send = WireExtras(targetId)
        val correctionId = UUID.randomUUID().toString()
        // The correction is noted before sending, so a MAM fetch can map the correction id to its
        // target through correctionTarget.
        xmppRuntime.noteCorrection(correctionId, targetId)
        val sent = if (isGroup) {
            xmpp.sendGroupChat(sendTo, wire, session.jid.substringBefore("@"), send, correctionId)
        } else {
            xmpp.sendChat(sendTo, wire, send, correctionId)
        }
        if (sent.isFailure) {
            // A failed send drops the note again, so no stale mapping is left.
            xmppRuntime.forgetCorrection(correctionId)
            return EditResult.Err("没有改成功，请稍后重试")
        }
        // The store applies the edit. Without a store a copy of the old row is returned with the
        // new text and edited set.
        val edited = local?.applyEdit(session.jid, targetId, newBody) ?: old.copy(text = newBody, edited = true)
        // History is updated under the original id with the new body. Chatroom JIDs are skipped.
        if (!ChatroomWire.isRoomJid(sendTo)) {
            val body = JSONObject().put("originId", targetId).put("peer", sendTo).put("body", wire)
            background.launch {
                val token = session.token ?: return@launch
                runCatching { api.request("POST", "/v1/history", body.toString(), token) }
            }
        }
        return EditResult.Ok(edited)
    }


    /**
     * Returns true once the local row is marked deleted. A two-sided removal that cannot send its
     * retraction returns false.
     */
    suspend fun removeMessage(dialogId: String, kind: String, peer: String, originId: String, scope: String): Boolean {
        val session = store.session ?: return false
        // The saved dialog and channels have their own removal paths.
        if (kind == "saved" || dialogId == "saved") return removeSaved(session, dialogId, originId)
        if (kind == "channel") return removeChannelPost(session, dialogId, originId)
        // A blank peer is resolved from the stored dialog.
        val toJid = peer.ifBlank { resolvePeerJid(dialogId) }
        val sendTo = XmppAddresses.resolveSendTo(dialogId, kind, toJid)
        // Removing for both sides needs a live connection to send the retraction
        if (scope == "both") {
            // A two-sided removal waits for the connection. Being offline or having no address
            // returns false before anything is deleted locally.
            val xmpp = if (runtime?.awaitOnline() == true) runtime.xmpp() else null
            if (xmpp == null || sendTo.isBlank()) return false
            if (xmpp.sendRetract(sendTo, originId).isFailure) return false
        }
        var fileId = ""
        // The file id is read before the row is marked deleted, so the server request can name the
        // object.
        local?.let { l ->
            fileId = l.message(session.jid, originId)?.fileId.orEmpty()
            l.markDeleted(session.jid, originId)
        }
        // Chatrooms need no server purge.
        if (ChatroomWire.isRoomJid(sendTo)) return true
        val body = JSONObject().put("originId", originId).put("scope", scope).put("peer", sendTo)
        if (fileId.isNotBlank()) body.put("objectId", fileId)
        // The purge request runs in the background through the top-level removeMessage. Its result
        // does not change the returned true.
        background.launch { removeMessage(this@ChatRepository, body, session) }
        return true
    }

    suspend fun purgeSender(dialogId: String, senderNick: String): Boolean {
        val session = store.session ?: return false
        // The nick is trimmed and cut at '@'. A blank nick does nothing.
        val nick = senderNick.trim().substringBefore("@")
        if (nick.isBlank()) return false
        val ts = Instant.now().toString()
        // The sender's rows are marked deleted locally first, stamped with the current time.
        local?.markDeletedBySender(session.jid, dialogId, nick, ts, session.jid)
        // The room address comes from the group key. The XMPP notice is sent only for conference
        // addresses.
        val room = XmppAddresses.roomJid(groupKey(dialogId), dialogId)
        val id = UUID.randomUUID().toString()
        val actor = session.jid.substringBefore("@")
        val extras = mapOf("kind" to "purge-sender", "sender" to nick, "actor" to actor)
        // The notice stanza needs the connection. The local row, history record and server purge
        // below happen either way.
        if (runtime?.awaitOnline() == true) {
            val x = runtime.xmpp()
            if (x != null && room.contains("@conference.")) {
                x.sendGroupChat(room, "消息已删除", actor, WireExtras(notice = extras), id)
            }
        }
        // The local notice row has empty text and the purge-sender notice kind.
        local?.saveMessage(
            session.jid,
            ChatMessageDto(
                id = id, dialogId = dialogId, fromId = session.userId, fromName = actor,
                text = "", createdAt = ts, mine = true, mediaKind = "notice", noticeKind = "purge-sender",
            ),
            id,
        )
        recordNotice(id, room, "消息已删除")
        val body = JSONObject().put("peer", room).put("sender", nick).toString()
        // The server purge is awaited here but its failure is ignored, so the method returns true
        // once the nick is non-blank.
        runCatching { api.request("POST", "/v1/history/purge-sender", body, session.token) }
        return true
    }



  /**
   * Returns null on success, otherwise an error text.
   */
  suspend fun dissolveRoom(dialogId: String, kind: String): String? {
    val session = store.session ?: return "未登录"
    // Chatrooms go through chatroomCall. The local dialog is deleted only on success.
    if (kind == "chatroom") {
      return chatroomCall("DELETE", dialogId)
        .onSuccess { local?.deleteDialog(session.jid, dialogId) }
        .fold({ null }, { it.message ?: "聊天室解散失败" })
    }
    return try {
      val r = if (kind == "channel") {
        api.request("POST", "/v1/channels/dissolve", JSONObject().put("id", dialogId).toString(), session.token)
      } else {
        // The dissolve notice is sent to the group before the dissolve request is made.
        announceGroupNotice(dialogId, "群主解散了群聊", mapOf("kind" to "group-dissolve"))
        // The group is named by its group key.
        val key = groupKey(dialogId)
        api.request("POST", "/v1/groups/dissolve", JSONObject().put("id", key).toString(), session.token)
      }
      if (!r.ok) return JsonParsers.errorOf(
        r.body,
        if (kind == "channel") "解散频道失败" else "解散群组失败"
      )
      // The local dialog is removed only after a 2xx reply.
      local?.deleteDialog(session.jid, dialogId)
      null
    } catch (e: Exception) { e.message ?: (if (kind == "channel") "解散频道失败" else "解散群组失败") }
  }

  // 自己的 saved：按 origin_id 删除本地记录；由 savedShouldPurge 按文件存活引用数决定是否回收服务端文件。
  private suspend fun removeSaved(session: AccountSession, dialogId: String, originId: String): Boolean {
    // The file id is read before the row is marked deleted.
    val msg = local?.message(session.jid, originId)
    val fileId = msg?.fileId.orEmpty()
    // The count of other saved rows using the same file decides the purge. Without a file or store
    // the count is taken as 1.
    val alive = if (fileId.isNotBlank() && local != null)
      local.countAliveFile(session.jid, dialogId.ifBlank { "saved" }, fileId, originId) else 1
    local?.markDeleted(session.jid, originId)
    // StoragePoolOps decides from the file id and count whether to delete the server object. The
    // request's failure is ignored.
    if (StoragePoolOps.savedShouldPurge(fileId, alive)) {
      runCatching { api.request("DELETE", StoragePoolOps.deletePath(fileId, "saved"), token = session.token) }
    }
    // Saved removals always report true.
    return true
  }

  // 频道帖：请求服务端删除，成功后本地标记删除。
  private suspend fun removeChannelPost(session: AccountSession, dialogId: String, originId: String): Boolean {
    // The channel id and the post id are both URL-encoded as path segments.
    val ch = URLEncoder.encode(dialogId, StandardCharsets.UTF_8.name())
    val id = URLEncoder.encode(originId, StandardCharsets.UTF_8.name())
    val r = runCatching { api.request("DELETE", "/v1/channels/$ch/posts/$id", token = session.token) }.getOrNull() ?: return false
    if (!r.ok) return false
    // The local row is marked deleted only after the server accepted.
    local?.markDeleted(session.jid, originId)
    return true
  }

  fun selfJid() = store.session?.jid.orEmpty()
  fun selfName() = store.session?.displayName.orEmpty()

  fun clearOpenDialog() {
    runtime?.setOpenDialog(null)
  }
  // 免打扰：只写本地标志位。
  suspend fun setMuted(dialogId: String, muted: Boolean): Boolean {
    // Only the local flag changes. false means no session or no store.
    val session = store.session ?: return false
    val jid = session.jid ?: return false
    val l = local ?: return false
    l.setMuted(jid, dialogId, muted)
    return true
  }
  suspend fun isMuted(dialogId: String): Boolean {
    val session = store.session ?: return false
    val jid = session.jid ?: return false
    val l = local ?: return false
    // A missing dialog reads as not muted.
    return l.getDialog(jid, dialogId)?.muted == true
  }
  // 删除本地会话（不通知对端）。
  suspend fun deleteLocalDialog(dialogId: String): Boolean {
    val session = store.session ?: return false
    val jid = session.jid ?: return false
    val l = local ?: return false
    l.deleteDialog(jid, dialogId)
    // The open dialog is cleared too, so the runtime no longer treats it as shown.
    runtime?.setOpenDialog(null)
    return true
  }


    /** Loads older messages created before [beforeIso]. */
    suspend fun loadOlder(dialogId: String, beforeIso: String, kind: String): List<ChatMessageDto> {
        // The system thread pages through loadOlderSystem instead.
        if (kind == "system" || dialogId == "system") return emptyList()
        val selfJid = store.session?.jid ?: return emptyList()
        // 1) Local history.
        val localOlder =
            local?.loadMessagesBefore(selfJid, dialogId, beforeIso, 40).orEmpty()
        if (localOlder.isNotEmpty()) {
            return if (kind == "chatroom") {
                // Chatroom rows keep only those that count as recent history.
                localOlder.filter { ChatroomWire.isRecentHistory(it.createdAt) }
            } else {
                localOlder
            }
        }
        // 2) MAM fallback for the active chatroom only.
        if (kind != "chatroom") return emptyList()
        // MAM is asked only for the active chatroom. Other dialogs get nothing past the store.
        if (runtime?.activeChatroom != dialogId) return emptyList()
        // An unparseable timestamp gives an empty list.
        val beforeInstant = runCatching { Instant.parse(beforeIso) }.getOrNull()
            ?: return emptyList()
        val policy = local?.autoDeletePolicy(selfJid, dialogId)
        val folded = loadMamHistory(dialogId, kind, dialogId, beforeInstant)
        // Rows must be on or after the stored cleared mark and strictly older than beforeIso,
        // compared as ISO strings.
        val mapped = folded.messages.filter { dto ->
            dto.createdAt >= policy?.clearedAt.orEmpty() && dto.createdAt < beforeIso
        }
        // The filtered rows are written to the store and the deleted ids are marked.
        local?.replaceMessages(selfJid, dialogId, mapped)
        folded.deletedIds.forEach { local?.markDeleted(selfJid, it) }
        return mapped
    }

    /** Reads a JSON field as a trimmed id, treating blank, "null" and "0" as empty. */
    @JvmName("jsonIdOf")
    private fun JSONObject.jsonId(key: String): String {
        // An absent or JSON-null key gives "".
        if (!has(key) || isNull(key)) return ""
        val s = when (val v = opt(key)) {
            is Number -> v.toLong().toString()
            else -> v?.toString()
        }.orEmpty().trim()
        // A blank value, the text "null" and "0" all count as no id.
        return if (s.isBlank() || s == "null" || s == "0") "" else s
    }

    /** Maps a message to a [SideMedia] entry when it matches [tab], else null. */
    private fun ChatMessageDto.asSide(tab: String): SideMedia? {
        if (deleted) return null
        // A blank media kind counts as text, which no tab matches.
        val kind = mediaKind.ifBlank { "text" }
        // Each tab accepts certain kinds. Unknown tabs match nothing.
        val match = when (tab) {
            "media" -> kind == "image" || kind == "video"
            "files" -> kind == "file"
            "music" -> kind == "audio"
            "links" -> kind == "link"
            else -> false
        }
        if (!match) return null
        if (tab == "links") {
            // The URL is the link field, else the trimmed text. It must start with "http", which
            // also covers https.
            val url = linkUrl.ifBlank { text.trim() }
            if (!url.startsWith("http")) return null
            return SideMedia(
                id = id.ifBlank { url },
                kind = "link",
                name = url,
                title = title.ifBlank { text }.take(80),
                stamp = createdAt,
                linkUrl = url,
                originId = id,
            )
        }
        // Non-link entries need a file id.
        if (fileId.isBlank()) return null
        return SideMedia(
            id = fileId,
            kind = kind,
            name = fileName,
            mime = mime,
            size = size,
            durationMs = durationMs,
            thumbObjectId = thumbObjectId,
            title = title.ifBlank { fileName },
            artist = artist,
            stamp = createdAt,
            originId = id,
        )
    }

    /**
     * hours 0 means auto-delete is off. clearedAt is an ISO instant or "" when never cleared.
     */
    data class AutoDeletePolicy(
        val hours: Int = 0,
        val clearedAt: String = "",
    )

    /**
     * Each repository builds its own QilinHttpClient unless one is passed in.
     */
    // ---------- PUBLIC CHANNELS ----------

    data class ChannelMeta(
        val joined: Boolean = true,
        val isPublic: Boolean = true,
        val subscriberCount: Int = 0,
        val title: String = "",
        val about: String = "",
        val handle: String = "",
        val numId: String = "",
        val avatar: String = "",
        val locked: Boolean = false,
        val system: Boolean = false,
        val admin: Boolean = false,
        val ownerId: String = "",
        val canManage: Boolean = false,
        val membersCanInvite: Boolean = false,
        val commentsEnabled: Boolean = true,
    )
    /**
     * One page of comments, plus the post's total comment count.
     */
    data class CommentPage(val comments: List<ChatMessageDto>, val commentCount: Int, val hasMore: Boolean = false)
    /**
     * The posted comment, plus the new total.
     */
    data class CommentSent(val message: ChatMessageDto, val commentCount: Int)

    /**
     * hasMore is false on every failure path of searchDirectoryPage.
     */
    data class DirectoryPage(val people: List<InvitePerson> = emptyList(), val hasMore: Boolean = false)

    /**
     * Edit outcome: the updated row, or a display text.
     */
    sealed class EditResult {
        data class Ok(val msg: ChatMessageDto) : EditResult()
        data class Err(val message: String) : EditResult()
    }

    /**
     * Holds the REST path builder and the fixed sample conversation.
     */
    companion object {
        /**
         * The dialog id is encoded as a single path segment.
         */
        fun messagesPath(dialogId: String) =
            "/v1/dialogs/${URLEncoder.encode(dialogId, StandardCharsets.UTF_8.name())}/messages"

        /** Fixed sample conversation for the given dialog. */
        fun sampleMessages(dialogId: String, myUserId: String = "me"): List<ChatMessageDto> = listOf(
            ChatMessageDto(
                id = "s1",
                dialogId = dialogId,
                fromId = "peer",
                fromName = "对方",
                text = "嗨，规格看了吗？",
                createdAt = "2026-11-07T09:20:00Z",
                mine = false,
            ),
            ChatMessageDto(
                id = "s2",
                dialogId = dialogId,
                fromId = myUserId,
                fromName = "我",
                text = "看了，安卓按规格对齐。",
                createdAt = "2026-11-07T09:21:00Z",
                mine = true,
            ),
            ChatMessageDto(
                id = "s3",
                dialogId = dialogId,
                fromId = "peer",
                fromName = "对方",
                text = "明天见面？",
                createdAt = "2026-11-07T09:28:00Z",
                mine = false,
            ),
        )
    }


    /**
     * Err keeps the HTTP status. loadMessages uses 0 for thrown errors and 401 for no session.
     */
    sealed class ListResult {
        data class Ok(val messages: List<ChatMessageDto>, val fromCache: Boolean = false) : ListResult()
        data class Err(val status: Int, val message: String) : ListResult()
    }

    /**
     * joined, isPublic and memberCount have no defaults, so every builder must decide them.
     */
    data class GroupMeta(
        val joined: Boolean, val isPublic: Boolean, val memberCount: Int,
        // Cached group profile.
        val title: String = "", val admin: Boolean = false, val about: String = "",
        val handle: String = "", val numId: String = "", val avatar: String = "",
        // Cached ownership and management permissions.
        val ownerId: String = "", val canManage: Boolean = false, val membersCanInvite: Boolean = false,
        // Cached mute state: muteUntil is the group-wide mute, myMuteUntil the caller's personal mute.
        val muteUntil: String = "", val myMuteUntil: String = "",
        // Whether the privacy state in isPublic is known rather than just the default.
        val privacyKnown: Boolean = false,
    )

    /** A resolved chat id and title, plus whether it was already joined. */
    data class InviteJoin(val id: String, val title: String, val already: Boolean)

    /** A person resolved for an invite. */
    data class InvitePerson(
        val jid: String,
        // Display name shown instead of a raw identifier.
        val name: String,
        val publicId: String = "",
        val numId: String = "",
        val email: String = "",
        val planKey: String = "",
        val avatar: String = "",
    )


    /**
     * loaded = false marks a failed fetch, so callers can tell it from an empty member list.
     */
    data class MemberPage(
        val members: List<RoomMember> = emptyList(),
        val total: Int = 0,
        val hasMore: Boolean = false,
        val canManage: Boolean = false,
        val loaded: Boolean = true,
    )

    /**
     * The defaults say posting is allowed, the user has joined and the role is known. The error
     * and hidden paths override them.
     */
    data class OpenResult(
        val messages: List<ChatMessageDto>,
        val fromCache: Boolean = false,
        val canPost: Boolean = true,
        val joined: Boolean = true,
        val locked: Boolean = false,
        val isPublic: Boolean = false,
        val memberCount: Int = 0,
        val subscriberCount: Int = 0,
        val admin: Boolean = false,
        val canManage: Boolean = false,
        val muteUntil: String = "",
        val myMuteUntil: String = "",
        val autoDeleteHours: Int = 0,
        val clearedAt: String = "",
        val privateLocked: Boolean = false,
        val banner: String = "",
        val handle: String = "",
        val numId: String = "",
        val channelOwner: Boolean = false,
        val channelAdmin: Boolean = false,
        val membersCanInvite: Boolean = false,
        val commentsEnabled: Boolean = true,
        val systemHasMore: Boolean = false,
        val roleKnown: Boolean = true,
    )

    /**
     * card is null when the person is already a member.
     */
    data class PrivateInvite(
        val jid: String,
        val name: String,
        val already: Boolean,
        val card: MessageWire.LinkCard?,
    )



    /**
     * A member row shared by the group, channel and chatroom lists. Chatrooms also fill muteUntil.
     */
    data class RoomMember(
        val userId: String,
        val jid: String,
        val nick: String,
        val avatar: String = "",
        val publicId: String = "",
        val isOwner: Boolean = false,
        val isAdmin: Boolean = false,
        val muteUntil: String = "",
        val status: String = "",
    )

    /**
     * A null joined means the joined state is unknown. fetchGroupMeta then sets privacyKnown to
     * false.
     */
    data class RoomPreview(
        val isPublic: Boolean = false,
        val joined: Boolean? = null,
        val title: String = "",
        val about: String = "",
        val handle: String = "",
        val numId: String = "",
        val memberCount: Int = 0,
        val subscriberCount: Int = 0,
        val ownerId: String = ""
    )

    /**
     * fetchRoomStorage sets both fields, which read false when the reply omits them.
     */
    data class RoomStorage(
        val isOwner: Boolean = false,
        val paidActive: Boolean = true
    )

    /**
     * Failed carries the locally saved row marked sendFailed, so a retry can reuse it. Err means
     * no local row is kept by the send.
     */
    sealed class SendResult {
        data class Ok(val message: ChatMessageDto) : SendResult()
        data class Err(val status: Int, val message: String) : SendResult()
        data class Failed(val message: ChatMessageDto, val reason: String) : SendResult()
    }

    /** 一条旁路媒体。 */
    data class SideMedia(
        val id: String,
        val kind: String,
        /** 附件显示名 + 文件类型 + 大小 + 时长（毫秒） */
        val name: String = "",
        val mime: String = "",
        val size: Long = 0L,
        val durationMs: Long = 0L,
        /** 封面缩略图附件 id */
        val thumbObjectId: String = "",
        val title: String = "",
        val artist: String = "",
        val stamp: String = "",
        val linkUrl: String = "",
        val linkKind: String = "",
        val originId: String = "",
    )

    /** 一页旁路媒体：items + 是否还有更多。 */
    data class SideMediaPage(
        val items: List<SideMedia> = emptyList(),
        val hasMore: Boolean = false,
    )
}

/**
 * Maps a target type to its list of code and label pairs. Types other than message, channel and
 * group get the last list.
 */
fun reportReasons(targetType: String): List<Pair<String, String>> = when (targetType) {
    "message" -> listOf(
        "bad" to "不当内容",
        "scam" to "诈骗",
        "harassment" to "骚扰",
        "abuse" to "人身攻击",
        "other" to "其他"
    )
    "channel" -> listOf(
        "misinfo" to "虚假信息",
        "scam_ads" to "诈骗广告",
        "porn" to "色情低俗",
        "copyright" to "侵权",
        "impersonate" to "假冒官方",
        "other" to "其他"
    )
    "group" -> listOf(
        "scam_ads" to "诈骗广告",
        "porn" to "色情低俗",
        "violence" to "暴力违法",
        "spam" to "骚扰灌水",
        "impersonate" to "假冒官方",
        "other" to "其他"
    )
    else -> listOf(
        "scam" to "诈骗",
        "harassment" to "骚扰",
        "account_theft" to "盗号/冒充",
        "porn" to "色情低俗",
        "abuse" to "人身攻击",
        "spam_ads" to "频发垃圾广告",
        "other" to "其他"
    )
}

/**
 * Unknown codes get the catch-all label.
 */
fun reportReasonLabel(targetType: String, code: String): String =
    reportReasons(targetType).firstOrNull { it.first == code }?.second ?: "其他"

/**
 * Posts a history edit payload with the session token. Errors are caught and dropped.
 */
private suspend fun editText(
    repository: ChatRepository,
    payload: JSONObject,
    session: AccountSession
) {
    runCatching {
        repository.api.request("POST", "/v1/history/edit", payload.toString(), session.token)
    }
}

/**
 * Posts the purge payload built by the member removeMessage, which calls this from the background
 * scope. Errors are caught and dropped.
 */
private suspend fun removeMessage(
    repository: ChatRepository,
    payload: JSONObject,
    session: AccountSession
) {
    runCatching {
        repository.api.request("POST", "/v1/history/purge", payload.toString(), session.token)
    }
}

/**
 * Reports post views and returns the counts per id. Any failure gives an empty map.
 */
private suspend fun recordChannelViews(
    ids: List<String>,
    repository: ChatRepository,
    channelId: String
): Map<String, Int> {
    if (ids.isEmpty()) return emptyMap()
    val session = repository.store.session ?: return emptyMap()
    val encoded = URLEncoder.encode(channelId, StandardCharsets.UTF_8.name())
    val arr = JSONArray()
    // At most the first 100 ids are sent.
    ids.take(100).forEach { arr.put(it) }
    return runCatching {
        // increment = true asks the server to count these as new views.
        repository.api.request(
            "POST",
            "/v1/channels/$encoded/views",
            JSONObject().put("ids", arr).put("increment", true).toString(),
            session.token
        )
    }.getOrNull()?.takeIf { it.ok }?.let { res ->
        runCatching { JSONObject(res.body).optJSONObject("views") }.getOrNull()
    }?.let { v ->
        val out = HashMap<String, Int>()
        val it = v.keys()
        while (it.hasNext()) {
            val key = it.next()
            // Every returned count is at least 1, since the post was just viewed.
            out[key] = v.optInt(key, 0).coerceAtLeast(1)
        }
        out
    } ?: emptyMap()
}

private suspend fun sendChannelCommentMedia(
    mediaKind: String,
    repository: ChatRepository,
    channelId: String,
    bytes: ByteArray,
    mime: String,
    fileName: String,
    thumb: ByteArray,
    text: String,
    previewW: Int,
    previewH: Int,
    mediaGroupId: String,
    mediaGroupIndex: Int,
    mediaGroupCount: Int,
    replyToId: String
): Result<ChatRepository.CommentSent> {
    // 评论不支持语音。
    if (mediaKind == "voice") return Result.failure(Exception("评论不支持语音"))
    // Voice is refused before the session check, so even logged-out voice calls get the voice
    // message.
    val session = repository.store.session ?: return Result.failure(Exception("未登录"))
    // The pool chat id for the channel is used when one exists. Otherwise the channel id.
    val uploadChatIdValue = StoragePoolOps.uploadChatId("channel", channelId) ?: channelId
    // Comments carry no duration.
    val fileId = repository.uploadObject(session.token, uploadChatIdValue, bytes, mime, fileName, durationMs = 0L)
        .getOrElse { return Result.failure(it) }
    // No caller thumbnail id is passed, so a thumbnail is uploaded from the given bytes or made by
    // the server. Other media kinds get "".
    val thumbRef = repository.resolveThumb(
        session.token,
        uploadChatIdValue,
        fileId,
        mediaKind,
        mime,
        "",
        thumb,
        skip = false
    ).getOrElse { return Result.failure(it) }
    // Size is taken from the bytes sent. The caption
    // inside the media is trimmed and capped at 1024 chars, while the comment text is only
    // trimmed.
    val media = MediaWire.Media(
        kind = mediaKind,
        id = fileId,
        name = fileName,
        mime = mime,
        size = bytes.size.toLong(),
        thumbObjectId = thumbRef,
        width = previewW,
        height = previewH,
        caption = text.trim().take(1024),
        groupId = mediaGroupId,
        groupIndex = mediaGroupIndex,
        groupCount = mediaGroupCount
    )
    // The value passed as replyToId is the post id the member sendChannelCommentMedia supplies, so
    // the comment goes under that post.
    return repository.postChannelComment(channelId, replyToId, text.trim(), repository.channelPostMedia(media))
}
