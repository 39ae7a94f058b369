package im.qilin.app.data

import im.qilin.app.data.local.LocalStore
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant

class ChatRepository(
    internal val api: ApiClient,
    internal val store: SessionStore,
    private val local: LocalStore?,
    private val runtime: SessionRuntime?,
) {

    /** Opens a dialog: marks it read, refreshes its history and reports what the screen needs to show it. */
    suspend fun loadMessagesReconcile(dialogId: String, kind: String, peerHint: String): OpenResult {
        // Without a session, nothing is marked read or fetched.
        val session = store.session ?: return OpenResult(messages = emptyList())
        runtime?.setOpenDialog(dialogId)
        local?.markDialogRead(session.jid, dialogId)
        val known = local?.getDialog(session.jid, dialogId)
        // A blank kind falls back to the kind stored for the dialog.
        val chatKind = kind.ifBlank { known?.kind.orEmpty() }

        val cached = loadCached(dialogId)
        // The system check comes before the channel check, so a system dialog never takes the
        // channel path.
        if (dialogId == "system" || chatKind == "system") return loadSystemThread(session, dialogId, cached)

        if (chatKind == "channel" || dialogId.startsWith("channel")) {
            try {
                val seg = URLEncoder.encode(dialogId, StandardCharsets.UTF_8.name())
                api.request("POST", "/v1/channels/$seg/read", token = session.token)
            } catch (_: Throwable) {}
            val (res, tl) = loadChannelPosts(dialogId)
            val policy = syncAutoDeletePolicy(dialogId, dialogId)
            val preview = peekPreview(dialogId)
            val locked = known?.locked == true || known?.system == true
            return when (res) {
                is ListResult.Ok -> {
                    // The store is replaced first because applyClearedFloor reads from it, not
                    // from res.messages.
                    local?.replaceMessages(session.jid, dialogId, res.messages)
                    val shown = if (policy.clearedAt.isBlank()) {
                        // An empty server list keeps the cached messages on screen instead of
                        // blanking the dialog.
                        res.messages.ifEmpty { cached }
                    } else {
                        local?.applyClearedFloor(session.jid, dialogId, policy.clearedAt) ?: emptyList()
                    }
                    OpenResult(
                        messages = shown,
                        canPost = tl?.canPost == true,
                        joined = tl?.joined ?: (preview?.joined != false),
                        readOnly = locked || tl?.system == true || tl?.locked == true,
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
                        isChannel = tl != null,
                    )
                }
                is ListResult.Err -> {
                    // 403: a private channel the user has not been invited to.
                    val denied = res.status == 403
                    // A 403 shows nothing, even when cached messages exist.
                    val shown = when {
                        denied -> emptyList()
                        policy.clearedAt.isNotBlank() ->
                            local?.applyClearedFloor(session.jid, dialogId, policy.clearedAt) ?: emptyList()
                        else -> cached
                    }
                    OpenResult(
                        messages = shown,
                        fromCache = !denied && cached.isNotEmpty(),
                        canPost = false,
                        joined = !denied && preview?.joined != false,
                        readOnly = locked,
                        isPublic = !denied && (preview?.isPublic == true || known?.isPublic == true),
                        subscriberCount = preview?.subscriberCount ?: 0,
                        autoDeleteHours = policy.hours,
                        clearedAt = policy.clearedAt,
                        restricted = denied,
                        notice = if (denied) {
                            res.message.ifBlank { "\u79c1\u6709\u9891\u9053\u9700\u9080\u8bf7\u624d\u80fd\u67e5\u770b" }
                        } else {
                            ""
                        },
                        handle = preview?.handle.orEmpty(),
                        numId = preview?.numId.orEmpty(),
                        isChannel = denied,
                    )
                }
            }
        }

        val peer = known?.peer.orEmpty().ifBlank { peerHint }
        val folded = loadMamHistory(dialogId, chatKind, peer)
        val fresh = folded.messages
        // When the server returned nothing new and no deletions, the store is left untouched and
        // the cache is shown.
        val shown = if (fresh.isEmpty() && folded.deletedIds.isEmpty()) {
            cached
        } else {
            local?.replaceMessages(session.jid, dialogId, fresh)
            for (id in folded.deletedIds) {
                local?.markDeleted(session.jid, id)
            }
            // Rereading from the store merges the deletion marks; without a local store, the
            // fetched list is shown as is.
            local?.loadMessages(session.jid, dialogId, 50) ?: fresh
        }

        if (chatKind == "chatroom") {
            // The later of the room's own clear mark and the one stored locally wins.
            val roomCleared = chatroomDetails(dialogId)?.historyClearedAt.orEmpty()
            val localCleared = local?.autoDeletePolicy(session.jid, dialogId)?.clearedAt
            // Timestamps are compared as strings, which orders them correctly only while both use
            // the same ISO-8601 form; a blank value loses to any set one, so the floor stays blank
            // only when neither side has a mark.
            val floor = maxOf(roomCleared, localCleared ?: "")
            if (floor.isNotBlank()) {
                // The merged floor is written back, so it survives when the room later reports an
                // older mark or none.
                local?.setAutoDeletePolicy(session.jid, dialogId, floor, 0)
            }
            val floored = if (floor.isBlank()) {
                shown
            } else {
                local?.applyClearedFloor(session.jid, dialogId, floor, false)
                    ?: shown.filter { it.createdAt >= floor }
            }
            // Chatrooms return here, so they skip the display ack and group metadata below.
            return OpenResult(
                messages = floored.filter { ChatroomWire.isRecentHistory(it.createdAt) },
                clearedAt = floor,
            )
        }

        val policy = syncAutoDeletePolicy(dialogId, policyPeer(dialogId, chatKind, peer))
        // Messages older than the auto-delete window are hidden like cleared ones.
        val expiry = if (policy.hours > 0) {
            // The multiplication is done in Long so a large hour count cannot overflow Int; 24
            // hours gives 86400 seconds, a cutoff one day before now in Instant's ISO-8601 UTC
            // form.
            Instant.now().minusSeconds(policy.hours.toLong() * 3600).toString()
        } else {
            ""
        }
        // The later of the clear mark and the expiry cutoff hides the most; if both are blank,
        // nothing is filtered.
        val floor = maxOf(policy.clearedAt, expiry)
        var visible = shown
        if (floor.isNotBlank()) {
            visible = local?.applyClearedFloor(session.jid, dialogId, floor, false) ?: emptyList()
            // Only notices or deleted rows are left: apply the floor again with the flag set.
            if (visible.all { it.noticeKind == "history-cleared" || it.noticeKind == "autodelete" || it.deleted }) {
                visible = local?.applyClearedFloor(session.jid, dialogId, floor, true) ?: emptyList()
            }
        }
        // Only messages that survive the floor are acknowledged.
        ackDisplayed(dialogId, chatKind, peer, visible)

        val meta = if (XmppAddresses.isGroup(dialogId, chatKind, peer)) fetchGroupMeta(dialogId) else null
        // A private group the user has not joined shows no messages.
        val hidden = meta != null && !meta.joined && meta.privacyKnown && !meta.isPublic
        return OpenResult(
            messages = if (hidden) emptyList() else visible,
            fromCache = fresh.isEmpty() && cached.isNotEmpty(),
            joined = meta?.joined ?: true,
            isPublic = (meta?.isPublic ?: known?.isPublic) == true,
            memberCount = meta?.memberCount ?: 0,
            isAdmin = meta?.admin == true || meta?.canManage == true,
            canManage = meta?.canManage == true,
            muteUntil = meta?.muteUntil.orEmpty(),
            myMuteUntil = meta?.myMuteUntil.orEmpty(),
            autoDeleteHours = policy.hours,
            clearedAt = policy.clearedAt,
            restricted = hidden,
            notice = if (hidden) "\u79c1\u6709\u7fa4\u9700\u52a0\u5165\u540e\u624d\u80fd\u67e5\u770b" else "",
            handle = meta?.handle.orEmpty(),
            numId = meta?.numId.orEmpty(),
            membersCanInvite = meta?.membersCanInvite == true,
        )
    }

}
