package im.qilin.app.data.local

import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.ChatRepository
import im.qilin.app.data.ChatroomWire
import im.qilin.app.data.DialogDto
import im.qilin.app.data.DialogList
import im.qilin.app.data.MessageWire
import im.qilin.app.data.XmppAddresses
import java.time.Instant

/** Гидратация диалогов в DialogDto для UI. Для chatroom непрочитанные не показываем. */
private fun DialogMetaEntity.toDto(): DialogDto =
    DialogDto(
        id = dialogId,
        title = title,
        kind = kind,
        peer = peer,
        last = last,
        lastAt = lastAt,
        lastFrom = lastFrom,
        unread = if (kind == "chatroom") 0 else unread,
        system = system,
        locked = locked,
        muted = muted,
        isPublic = isPublic,
        avatar = avatar,
        planKey = planKey,
        stranger = stranger,
    )

/**
 * Гидратация MessageEntity в ChatMessageDto. Пустой mediaKind заменяется на
 * "notice" или "text".
 */
private fun MessageEntity.toDto(): ChatMessageDto =
    MessageWire.applyLinkMeta(
        ChatMessageDto(
            id = originId,
            dialogId = dialogId,
            fromId = fromId,
            fromName = fromName,
            text = text,
            createdAt = createdAt,
            mine = mine,
            mediaKind = mediaKind.ifBlank { if (noticeKind.isNotBlank()) "notice" else "text" },
            fileId = fileId,
            fileName = fileName,
            mime = mime,
            thumbObjectId = thumbObjectId,
            size = size,
            durationMs = durationMs,
            width = width,
            height = height,
            waveform = waveform,
            caption = caption,
            title = title,
            artist = artist,
            groupId = groupId,
            groupIndex = groupIndex,
            groupCount = groupCount,
            noticeKind = noticeKind,
            linkKind = linkKind,
            linkUrl = linkUrl,
            receipt = receipt,
            edited = edited,
            deleted = deleted,
            sendFailed = sendFailed,
            replyToId = replyToId,
            replyToJid = replyToJid,
            replyToName = replyToName,
            replyToBody = replyToBody,
            forwardFromJid = forwardFromJid,
            forwardFromName = forwardFromName,
            commentCount = commentCount,
            views = views,
        ),
        linkMeta,
    )

/** Сообщение в строку для upsert; пустой originId заменяется id сообщения. */
internal fun ChatMessageDto.toEntity(accountJid: String, originId: String): MessageEntity =
    MessageEntity(
        accountJid = accountJid,
        dialogId = dialogId,
        originId = originId.ifBlank { id },
        fromId = fromId,
        fromName = fromName,
        text = text,
        createdAt = createdAt,
        mine = mine,
        receipt = receipt.ifBlank { if (mine) "sent" else "" },
        noticeKind = noticeKind,
        mediaKind = mediaKind,
        fileId = fileId,
        fileName = fileName,
        mime = mime,
        thumbObjectId = thumbObjectId,
        size = size,
        durationMs = durationMs,
        width = width,
        height = height,
        waveform = waveform,
        caption = caption,
        title = title,
        artist = artist,
        groupId = groupId,
        groupIndex = groupIndex,
        groupCount = groupCount,
        linkKind = linkKind,
        linkUrl = linkUrl,
        linkMeta = MessageWire.linkMetaJson(this),
        edited = edited,
        deleted = deleted,
        sendFailed = sendFailed,
        replyToId = replyToId,
        replyToJid = replyToJid,
        replyToName = replyToName,
        replyToBody = replyToBody,
        forwardFromJid = forwardFromJid,
        forwardFromName = forwardFromName,
        commentCount = commentCount,
        views = views,
    )

/**
 * Account-scoped local cache over Room: message rows ([MessageDao]) and the dialog list
 * ([DialogMetaDao]). Every member takes the account JID first, so data of different accounts never
 * mixes. Timestamps are ISO-8601 strings and are compared as text.
 */
class LocalStore(db: QilinDatabase) {
    private val messages: MessageDao = db.messageDao()
    private val dialogs: DialogMetaDao = db.dialogMetaDao()

    // ── Messages ─────────────────────────────────────────────────────────────

    /**
     * Stores [msg] under [syncToken] (its origin id). A row already stored under that id keeps its
     * deleted mark and its receipt when the new copy carries none, so a replayed archive copy
     * cannot undo a retraction or a read receipt.
     */
    suspend fun saveMessage(accountJid: String, msg: ChatMessageDto, syncToken: String = msg.id) {
        val origin = syncToken.ifBlank { msg.id }
        if (origin.isBlank()) return
        val previous = messages.one(accountJid, origin)?.takeIf { it.dialogId == msg.dialogId }
        var row = msg.toEntity(accountJid, origin)
        if (previous != null) {
            row = row.copy(
                deleted = row.deleted || previous.deleted,
                receipt = if (msg.receipt.isBlank()) previous.receipt else row.receipt,
                linkMeta = row.linkMeta.ifBlank { previous.linkMeta },
            )
        }
        messages.upsert(row)
    }

    /** One stored message by origin id, or null. */
    suspend fun message(accountJid: String, originId: String): ChatMessageDto? =
        if (originId.isBlank()) null else messages.one(accountJid, originId)?.toDto()

    /** The newest [limit] rows of a dialog (deleted rows included), oldest first. */
    suspend fun loadMessages(accountJid: String, dialogId: String, limit: Int): List<ChatMessageDto> =
        messages.latest(accountJid, dialogId, limit.coerceAtLeast(0)).asReversed().map { it.toDto() }

    /** Up to [limit] rows created before [before] (a blank bound means from the newest), oldest first. */
    suspend fun loadMessagesBefore(accountJid: String, dialogId: String, before: String, limit: Int): List<ChatMessageDto> =
        messages.pageBefore(accountJid, dialogId, before, limit.coerceAtLeast(0)).asReversed().map { it.toDto() }

    /**
     * Writes a freshly fetched page of a dialog. Each message replaces its stored copy, except that
     * local state the server does not know survives: the deleted mark, a send failure and a
     * receipt the fetched copy lacks.
     */
    suspend fun replaceMessages(accountJid: String, dialogId: String, list: List<ChatMessageDto>) {
        for (msg in list) {
            val origin = msg.id
            if (origin.isBlank()) continue
            val previous = messages.one(accountJid, origin)?.takeIf { it.dialogId == dialogId }
            var row = msg.copy(dialogId = dialogId).toEntity(accountJid, origin)
            if (previous != null) {
                row = row.copy(
                    deleted = row.deleted || previous.deleted,
                    sendFailed = row.sendFailed || previous.sendFailed,
                    receipt = row.receipt.ifBlank { previous.receipt },
                    linkMeta = row.linkMeta.ifBlank { previous.linkMeta },
                )
            }
            messages.upsert(row)
        }
    }

    /** Marks my message [originId] as failed (or no longer failed) to send. */
    suspend fun setSendFailed(accountJid: String, originId: String, failed: Boolean) {
        val row = messages.one(accountJid, originId) ?: return
        if (row.sendFailed != failed) messages.upsert(row.copy(sendFailed = failed))
    }

    /**
     * Marks [originId] deleted and returns the dialog it belongs to, or null when it is not
     * stored. When it was the dialog's preview, the preview falls back to the newest live message.
     */
    suspend fun markDeleted(accountJid: String, originId: String): String? {
        if (originId.isBlank()) return null
        val row = messages.one(accountJid, originId) ?: return null
        if (!row.deleted) messages.upsert(row.copy(deleted = true))
        val meta = dialogs.get(accountJid, row.dialogId)
        if (meta != null && meta.lastAt == row.createdAt) refreshPreview(meta)
        return row.dialogId
    }

    /**
     * Marks deleted every message of [nick] in a room dialog sent up to [at]. My own messages
     * ([selfJid]'s occupant) are left alone. Returns the number of rows marked.
     */
    suspend fun markDeletedBySender(accountJid: String, dialogId: String, nick: String, at: String, selfJid: String): Int {
        val base = XmppAddresses.mucOccupantBase(nick)
        if (base.isBlank()) return 0
        val selfLocal = selfJid.substringBefore("@")
        var marked = 0
        for (row in messages.aliveInDialog(accountJid, dialogId)) {
            if (row.mine || (at.isNotBlank() && row.createdAt > at)) continue
            val sender = row.fromName.ifBlank { row.fromId }
            if (!XmppAddresses.sameMucOccupant(sender, base) && !XmppAddresses.sameMucOccupant(row.fromId, base)) continue
            if (XmppAddresses.sameMucOccupant(sender, selfLocal)) continue
            messages.upsert(row.copy(deleted = true))
            marked++
        }
        if (marked > 0) dialogs.get(accountJid, dialogId)?.let { refreshPreview(it) }
        return marked
    }

    /**
     * Replaces the text of [originId] with a correction and flags it edited (a media message's
     * caption follows the text). Returns the edited message, or null when it is not stored.
     */
    suspend fun applyEdit(accountJid: String, originId: String, newText: String): ChatMessageDto? {
        val row = messages.one(accountJid, originId) ?: return null
        val next = row.copy(
            text = newText,
            caption = if (row.fileId.isNotBlank()) newText else row.caption,
            edited = true,
        )
        messages.upsert(next)
        val meta = dialogs.get(accountJid, row.dialogId)
        if (meta != null && meta.lastAt == row.createdAt) refreshPreview(meta)
        return next.toDto()
    }

    /**
     * Records a receipt for my message [originId]: "displayed" upgrades every earlier message of
     * the dialog too, other kinds only this one and never downgrade a displayed one. Returns the
     * dialog id, or null when the message is not stored.
     */
    suspend fun applyReceipt(accountJid: String, originId: String, kind: String): String? {
        val row = messages.one(accountJid, originId) ?: return null
        val receipt = kind.trim().lowercase()
        if (receipt.isBlank()) return row.dialogId
        if (receipt == "displayed" || receipt == "read") {
            messages.markDisplayedUpTo(accountJid, row.dialogId, originId)
        } else if (!row.toDto().isDisplayed) {
            messages.updateReceipt(accountJid, originId, receipt)
        }
        return row.dialogId
    }

    /** My live plain-text messages sent since [since], newest first (at most five). */
    suspend fun recentMineText(accountJid: String, since: String): List<MessageEntity> =
        messages.recentMineText(accountJid, since)

    /** Live messages of the dialog that still refer to [fileId], not counting [exceptId]. */
    suspend fun countAliveFile(accountJid: String, dialogId: String, fileId: String, exceptId: String): Int =
        messages.countAliveFile(accountJid, dialogId, fileId, exceptId)

    /**
     * Moves messages stored under the peer's JID (written before the canonical chat-<a>-<b> row
     * existed) into the canonical direct dialog.
     */
    suspend fun adoptPeerMessages(accountJid: String, dialogId: String) {
        val peer = dialogs.get(accountJid, dialogId)?.peer?.substringBefore("/")?.trim().orEmpty()
        if (peer.isBlank() || peer == dialogId || !peer.contains("@")) return
        if (messages.moveDialog(accountJid, peer, dialogId) > 0) {
            dialogs.get(accountJid, dialogId)?.let { refreshPreview(it) }
        }
    }

    // ── Clear floor and auto-delete ──────────────────────────────────────────

    /** The dialog's stored clear mark and auto-delete hours; empty when the dialog is unknown. */
    suspend fun autoDeletePolicy(accountJid: String, dialogId: String): ChatRepository.AutoDeletePolicy {
        val meta = dialogs.get(accountJid, dialogId) ?: return ChatRepository.AutoDeletePolicy()
        return ChatRepository.AutoDeletePolicy(meta.autoDeleteHours, meta.clearedAt)
    }

    /** Stores the clear mark and auto-delete hours of a listed dialog (an unknown one is left alone). */
    suspend fun setAutoDeletePolicy(accountJid: String, dialogId: String, clearedAt: String, hours: Int) {
        dialogs.setAutoDeletePolicy(accountJid, dialogId, clearedAt, hours.coerceAtLeast(0))
    }

    /**
     * Deletes the dialog's messages up to [clearedAt]; the history-cleared and auto-delete notices
     * stay. An [authoritative] floor (a real clear rather than a rolling auto-delete cutoff) also
     * resets the dialog row: its preview falls back to the newest surviving message, or blank, and
     * its unread count to zero. Returns the newest 50 surviving rows, oldest first.
     */
    suspend fun applyClearedFloor(
        accountJid: String,
        dialogId: String,
        clearedAt: String,
        authoritative: Boolean = true,
    ): List<ChatMessageDto> {
        if (clearedAt.isNotBlank()) messages.deleteBefore(accountJid, dialogId, clearedAt)
        val meta = dialogs.get(accountJid, dialogId)
        if (meta != null) {
            if (authoritative) {
                refreshPreview(meta.copy(unread = 0), clearIfEmpty = true)
            } else if (clearedAt.isNotBlank() && meta.lastAt.isNotBlank() && meta.lastAt <= clearedAt) {
                refreshPreview(meta)
            }
        }
        return loadMessages(accountJid, dialogId, 50)
    }

    /** (dialogId, hours, clearedAt) of every dialog with an auto-delete window. */
    suspend fun autoDeleteDialogs(accountJid: String): List<Triple<String, Int, String>> =
        dialogs.list(accountJid)
            .filter { it.autoDeleteHours > 0 }
            .map { Triple(it.dialogId, it.autoDeleteHours, it.clearedAt) }

    // ── Dialog list ──────────────────────────────────────────────────────────

    /** The account's dialogs, newest preview first. */
    suspend fun loadDialogMetas(accountJid: String): List<DialogDto> =
        dialogs.list(accountJid).map { it.toDto() }

    /** One dialog, or null. */
    suspend fun getDialog(accountJid: String, dialogId: String): DialogDto? =
        dialogs.get(accountJid, dialogId)?.toDto()

    /**
     * Writes dialog rows. A row's local-only settings (read mark, clear mark, auto-delete hours)
     * always stay. Unless [exact], a row also merges with what is stored: a newer local preview
     * (with its unread count) wins over the incoming one, a readable title or the stored avatar
     * is kept, the plan merges, and a dialog read after its last message shows no unread count.
     * With [exact] the rows are written as given, as for a list the caller derived from this
     * cache.
     */
    suspend fun saveDialogs(accountJid: String, rows: List<DialogDto>, exact: Boolean = false) {
        for (row in rows) {
            if (row.id.isBlank()) continue
            val previous = dialogs.get(accountJid, row.id)
            dialogs.upsert(if (exact || previous == null) row.toEntity(accountJid, previous) else merged(previous, row))
        }
    }

    /** Removes a dialog row and its messages. */
    suspend fun deleteDialog(accountJid: String, dialogId: String) {
        dialogs.delete(accountJid, dialogId)
        messages.clearDialog(accountJid, dialogId)
    }

    /** Removes 1:1 rows whose peer is the account itself. */
    suspend fun dropSelfChats(accountJid: String) {
        for (row in dialogs.list(accountJid)) {
            if (DialogList.isSelfChat(row.toDto(), accountJid)) dialogs.delete(accountJid, row.dialogId)
        }
    }

    /**
     * Folds several direct-chat rows of one contact into one ([DialogList.collapseDirectChats]);
     * the messages of a dropped row move to the kept one.
     */
    suspend fun collapseDuplicateDirectChats(accountJid: String) {
        val stored = dialogs.list(accountJid)
        val rows = stored.map { it.toDto() }
        val collapsed = DialogList.collapseDirectChats(rows)
        if (collapsed === rows) return
        val kept = collapsed.map { it.id }.toSet()
        val keptByPeer = collapsed.mapNotNull { d -> DialogList.directChatPeer(d)?.let { it to d.id } }.toMap()
        for (row in rows) {
            if (row.id in kept) continue
            val target = DialogList.directChatPeer(row)?.let { keptByPeer[it] } ?: continue
            messages.moveDialog(accountJid, row.id, target)
            dialogs.delete(accountJid, row.id)
        }
        val byId = stored.associateBy { it.dialogId }
        for (row in collapsed) {
            val previous = byId[row.id]
            if (previous == null || previous.toDto() != row) dialogs.upsert(row.toEntity(accountJid, previous))
        }
    }

    /**
     * Marks group rooms stored as 1:1 chats (a conference address as peer or id) as groups, so
     * they are joined and sent to as rooms.
     */
    suspend fun repairMucChats(accountJid: String) {
        for (row in dialogs.list(accountJid)) {
            if (row.kind != "chat" || row.system) continue
            if (row.peer.contains("@conference.") || row.dialogId.contains("@conference.")) {
                dialogs.upsert(row.copy(kind = "group"))
            }
        }
    }

    /** Sets or clears (null or blank) a dialog's avatar. */
    suspend fun setDialogAvatar(accountJid: String, dialogId: String, avatar: String?) {
        val row = dialogs.get(accountJid, dialogId) ?: return
        val next = avatar.orEmpty()
        if (row.avatar != next) dialogs.upsert(row.copy(avatar = next))
    }

    /** Mutes or unmutes a dialog. */
    suspend fun setMuted(accountJid: String, dialogId: String, muted: Boolean) {
        dialogs.setMuted(accountJid, dialogId, muted)
    }

    /** Clears the unread count and records the read time. */
    suspend fun markDialogRead(accountJid: String, dialogId: String) {
        dialogs.markRead(accountJid, dialogId, Instant.now().toString())
    }

    /**
     * Updates a dialog's preview for a new message. Unread grows by one unless the message is mine,
     * [markRead] is set (the user is viewing the dialog, which also clears the count),
     * [preserveUnread] is set, or the message [originId] is already stored (a replayed copy).
     * A message older than the current preview leaves it alone. An unknown dialog gets a row of
     * [dialogKind], titled by [senderNameHint] (a 1:1 peer's display name) when given.
     */
    suspend fun applyIncomingPreview(
        accountJid: String,
        dialogId: String,
        preview: String,
        createdAt: String,
        senderName: String,
        mine: Boolean,
        markRead: Boolean,
        preserveUnread: Boolean = false,
        originId: String = "",
        dialogKind: String = "",
        senderNameHint: String = "",
    ) {
        if (dialogId.isBlank()) return
        val known = originId.isNotBlank() && messages.countOrigin(accountJid, originId) > 0
        val previous = dialogs.get(accountJid, dialogId)
        val base = previous ?: DialogMetaEntity(
            accountJid = accountJid,
            dialogId = dialogId,
            title = senderNameHint,
            kind = dialogKind.ifBlank { kindOf(dialogId) },
            peer = if (dialogId.contains("@")) dialogId.substringBefore("/") else XmppAddresses.roomJid("", dialogId),
            stranger = dialogKind.ifBlank { kindOf(dialogId) } == "chat" && dialogId.contains("@"),
        )
        val title = if (senderNameHint.isNotBlank()) DialogList.preferDisplayTitle(senderNameHint, base.title) else base.title
        val newer = base.lastAt.isBlank() || createdAt >= base.lastAt
        val unread = when {
            markRead -> 0
            mine || preserveUnread || known -> base.unread
            else -> base.unread + 1
        }
        val next = if (newer) {
            base.copy(
                title = title,
                last = preview,
                lastAt = createdAt,
                lastFrom = if (mine) "你" else DialogList.preferLastFrom(senderName, base.lastFrom),
                unread = unread,
                readAt = if (markRead) Instant.now().toString() else base.readAt,
            )
        } else {
            base.copy(title = title, unread = unread)
        }
        if (next != previous) dialogs.upsert(next)
    }

    /** Writes a system row (system messages / announcements), keeping the fresher of stored and incoming. */
    suspend fun applySystemPreview(accountJid: String, row: DialogDto) {
        if (row.id.isBlank()) return
        val previous = dialogs.get(accountJid, row.id)
        val chosen = DialogList.preferSystemRow(previous?.toDto(), row)
        dialogs.upsert(chosen.toEntity(accountJid, previous))
    }

    /** Stores the friend-requests row's pending count and preview. */
    suspend fun applyFriendBooth(accountJid: String, pending: Int, preview: String) {
        val id = DialogList.FRIEND_REQUESTS_ID
        val previous = dialogs.get(accountJid, id)
        val base = previous ?: DialogMetaEntity(
            accountJid = accountJid, dialogId = id, title = "好友申请", kind = "settings",
            system = true, locked = true,
        )
        val next = base.copy(last = preview, unread = pending.coerceAtLeast(0))
        if (next != previous) dialogs.upsert(next)
    }

    /**
     * Ensures a group dialog for [roomJid] and returns its id: the dialog already holding that
     * room, or a new row "group-<room local part>".
     */
    suspend fun ensureGroupDialog(accountJid: String, roomJid: String, title: String, isPublic: Boolean): String {
        val room = XmppAddresses.roomJid(roomJid).ifBlank { roomJid }
        val existing = dialogs.getByPeer(accountJid, room)
        if (existing != null) return existing.dialogId
        val id = roomLocal(room)?.let { "group-$it" } ?: room
        val previous = dialogs.get(accountJid, id)
        val base = previous ?: DialogMetaEntity(accountJid = accountJid, dialogId = id)
        val next = base.copy(
            title = title.ifBlank { base.title },
            kind = "group",
            peer = room,
            isPublic = isPublic,
            last = base.last.ifBlank { if (isPublic) "公开群" else "群聊" },
        )
        if (next != previous) dialogs.upsert(next)
        return id
    }

    /** Ids of every dialog whose peer or id is [peer] (bare, any case), room addresses included. */
    suspend fun dialogIdsForPeer(accountJid: String, peer: String): List<String> {
        val key = peer.substringBefore("/").trim().lowercase()
        if (key.isBlank()) return emptyList()
        return dialogs.list(accountJid).filter { row ->
            val p = row.peer.substringBefore("/").trim().lowercase()
            p == key || row.dialogId.lowercase() == key ||
                (row.kind == "group" && XmppAddresses.roomJid(row.peer, row.dialogId).lowercase() == key)
        }.map { it.dialogId }
    }

    /** The dialog holding [peer] (as peer, else as id), or null. */
    suspend fun findDialogIdByPeer(accountJid: String, peer: String): String? {
        val key = peer.substringBefore("/").trim()
        if (key.isBlank()) return null
        dialogs.getByPeer(accountJid, key)?.let { return it.dialogId }
        return dialogs.get(accountJid, key)?.dialogId
    }

    /** Fills blank previews from the newest live stored message of each dialog. */
    suspend fun hydratePreviews(accountJid: String) {
        for (row in dialogs.list(accountJid)) {
            if (row.system || row.last.isNotBlank() && !DialogList.isPlaceholderLast(row.last)) continue
            // A group's messages may sit under its room address or its "group-<local>" id.
            val room = if (row.kind == "group") XmppAddresses.roomJid(row.peer, row.dialogId) else ""
            val groupAlt = roomLocal(room)?.let { "group-$it" }.orEmpty()
            val last = messages.lastAliveLinked(
                accountJid, row.dialogId, row.peer.ifBlank { room }, groupAlt, "",
            ) ?: continue
            val text = MessageWire.previewText(last.toDto())
            if (text.isBlank()) continue
            dialogs.upsert(
                row.copy(
                    last = text,
                    lastAt = last.createdAt,
                    lastFrom = if (last.mine) "你" else last.fromName,
                ),
            )
        }
    }

    /**
     * Moves every row of the account [fromJid] to [toJid] after the account's JID changed. Dialog
     * rows already present under the new JID win.
     */
    suspend fun rekeyAccount(fromJid: String, toJid: String) {
        if (fromJid.isBlank() || toJid.isBlank() || fromJid == toJid) return
        messages.rekeyAccount(fromJid, toJid)
        dialogs.rekeyAccount(fromJid, toJid)
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /**
     * Points the preview at the newest live message, or (with [clearIfEmpty]) blanks it when
     * none is left.
     */
    private suspend fun refreshPreview(meta: DialogMetaEntity, clearIfEmpty: Boolean = false) {
        val last = messages.lastAlive(meta.accountJid, meta.dialogId)
        val next = when {
            last != null -> meta.copy(
                last = MessageWire.previewText(last.toDto()),
                lastAt = last.createdAt,
                lastFrom = if (last.mine) "你" else last.fromName,
            )
            clearIfEmpty -> meta.copy(last = "", lastFrom = "")
            else -> meta
        }
        dialogs.upsert(next)
    }

    private fun merged(previous: DialogMetaEntity, row: DialogDto): DialogMetaEntity {
        val keepLocal = DialogList.keepLocalPreview(previous.last, previous.lastAt, row.last, row.lastAt)
        val lastAt = if (keepLocal) previous.lastAt else row.lastAt
        val unread = when {
            previous.readAt.isNotBlank() && lastAt.isNotBlank() && lastAt <= previous.readAt -> 0
            keepLocal -> maxOf(previous.unread, row.unread)
            else -> row.unread
        }
        return row.toEntity(previous.accountJid, previous).copy(
            title = DialogList.preferDisplayTitle(row.title, previous.title),
            last = if (keepLocal) previous.last else DialogList.preferLast(row.last, previous.last),
            lastAt = lastAt,
            lastFrom = if (keepLocal) previous.lastFrom else DialogList.preferLastFrom(row.lastFrom, previous.lastFrom),
            unread = unread,
            avatar = row.avatar.ifBlank { previous.avatar },
            planKey = DialogList.mergePlan(previous.planKey, row.planKey),
        )
    }

    private fun DialogDto.toEntity(accountJid: String, previous: DialogMetaEntity?): DialogMetaEntity =
        DialogMetaEntity(
            accountJid = accountJid,
            dialogId = id,
            title = title,
            kind = kind,
            peer = peer,
            last = last,
            lastAt = lastAt,
            lastFrom = lastFrom,
            unread = unread,
            readAt = previous?.readAt.orEmpty(),
            muted = muted,
            system = system,
            locked = locked,
            isPublic = isPublic,
            avatar = avatar,
            clearedAt = previous?.clearedAt.orEmpty(),
            autoDeleteHours = previous?.autoDeleteHours ?: 0,
            planKey = planKey,
            stranger = stranger,
        )

    private fun kindOf(dialogId: String): String = when {
        dialogId == DialogList.SAVED_ID -> "saved"
        ChatroomWire.isRoomJid(dialogId) -> "chatroom"
        dialogId.startsWith("group-") || dialogId.contains("@conference.") -> "group"
        dialogId.startsWith("channel") -> "channel"
        else -> "chat"
    }

    companion object {
        /**
         * Local part of a group room key ("abc@conference.host" or "group-abc" gives "abc"); null
         * for 1:1 peers and chatrooms.
         */
        fun roomLocal(key: String): String? {
            val bare = key.substringBefore("/").trim()
            if (bare.isBlank() || ChatroomWire.isRoomJid(bare)) return null
            return when {
                bare.contains("@conference.") -> bare.substringBefore("@").takeIf { it.isNotBlank() }
                bare.startsWith("group-") -> bare.removePrefix("group-").substringBefore("@").takeIf { it.isNotBlank() }
                else -> null
            }
        }
    }
}
