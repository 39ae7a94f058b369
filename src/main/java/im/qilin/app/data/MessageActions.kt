package im.qilin.app.data

/**
 * Decision logic for the in-chat message context menu (action menu / selection bar / long-press
 * sheet), kept as pure functions: system notices and deleted rows get no actions, calls get only
 * select (plus delete where allowed), and a group admin may delete any message for everyone.
 */
object MessageActions {
    const val MESSAGE_BATCH_LIMIT = 30

    /** A channel or group invite delivered into a private inbox. Not a normal chat message — no
     *  reply/forward/copy. */
    fun isPrivateInvite(msg: ChatMessageDto): Boolean =
        msg.linkKind == "channel-invite" || msg.linkKind == "group-invite"

    /**
     * Own, non-deleted, text-only messages qualify; a blank mediaKind counts as "text", and any
     * attached file rules editing out.
     */
    fun canEdit(msg: ChatMessageDto, kind: String): Boolean {
        if (!msg.mine || msg.isNotice || msg.isCall || msg.deleted) return false
        if (msg.fileId.isNotBlank() || (msg.mediaKind.ifBlank { "text" }) != "text") return false
        return kind == "chat" || kind == "group" || kind == "saved"
    }

    fun canDelete(
        msg: ChatMessageDto,
        kind: String,
        admin: Boolean = false,
        channelOwner: Boolean = false,
        channelAdmin: Boolean = false,
    ): Boolean = when (kind) {
        "group" -> msg.mine || admin                            // admin: other-user's too (for-all)
        "chat" -> msg.mine                                      // 1:1: own only
        "saved" -> true                                          // your cloud store: any message
        "channel" -> when {
            // Owner is checked before admin, so someone flagged as both may delete any post, not
            // just their own.
            channelOwner -> true                                 // owner: any post
            channelAdmin -> msg.mine                          // admin: only their own post
            else -> false                                        // plain subscriber: nothing
        }
        else -> false
    }

    // A private invite is not a conversation: no reply/copy/forward.
    fun canReply(msg: ChatMessageDto, kind: String): Boolean =
        !msg.isCall && !isPrivateInvite(msg) && kind != "system" && kind != "channel"

    fun canForward(msg: ChatMessageDto): Boolean = !msg.isCall && !isPrivateInvite(msg)

    fun canCopy(msg: ChatMessageDto): Boolean = !msg.isCall && !isPrivateInvite(msg) && msg.text.isNotBlank()

    fun menu(
        msg: ChatMessageDto,
        kind: String,
        admin: Boolean = false,
        channelOwner: Boolean = false,
        channelAdmin: Boolean = false,
    ): List<MessageAction> {
        // Notices and deleted rows get no menu at all, so the checks below never see them.
        if (msg.isNotice || msg.deleted) return emptyList()
        // A call row always gets Select; Delete is added only when canDelete allows it, and
        // nothing else is offered.
        if (msg.isCall) return listOfNotNull(MessageAction.Select.takeIf { true }, MessageAction.Delete.takeIf { canDelete(msg, kind, admin, channelOwner, channelAdmin) })
        val out = mutableListOf<MessageAction>()
        if (canReply(msg, kind)) out += MessageAction.Reply
        // Edit only for own plain-text messages (no attached file) in chat/group/saved.
        if (canEdit(msg, kind)) out += MessageAction.Edit
        if (canCopy(msg)) out += MessageAction.Copy
        // Pin is offered to group admins only.
        if (kind == "group" && admin) out += MessageAction.Pin
        out += MessageAction.Select
        if (canForward(msg)) out += MessageAction.Forward
        // Report is offered for other people's messages everywhere except the saved box.
        if (!msg.mine && kind != "saved") out += MessageAction.Report
        if (canDelete(msg, kind, admin, channelOwner, channelAdmin)) out += MessageAction.Delete
        return out
    }

    /** Identity of the message's author. An own message is selfJid's local part; otherwise the
     *  local part of a non-conference fromId, else the trimmed fromName, falling back to the
     *  resource tail of fromId. */
    fun senderKey(msg: ChatMessageDto, selfJid: String): String = when {
        msg.mine -> selfJid.substringBefore("@")
        msg.fromId.contains("@") && !msg.fromId.contains("@conference.") -> msg.fromId.substringBefore("@")
        else -> msg.fromName.substringBefore("@").trim().ifBlank { msg.fromId.substringAfterLast("/").substringBefore("@") }
    }

    /** The resolution behind the delete sheet: which scopes to offer and the labels. The "both"
     *  label is non-null only when that scope is offered (a group admin gets for-all instead). The
     *  author name is filled only when every selected message shares one author. */
    fun deleteRequest(kind: String, title: String, admin: Boolean, ids: List<String>, rows: List<ChatMessageDto>, selfJid: String): DeleteRequest {
        val offerForAll = kind == "group" && admin
        // Ids missing from rows are skipped and blank keys are not counted, so three selected
        // messages from one sender give one key.
        val authorKeys = ids.mapNotNull { id -> rows.firstOrNull { it.id == id } }.map { senderKey(it, selfJid) }.filter { it.isNotBlank() }.distinct()
        // The single-author name is only reported alongside the for-all scope.
        val allSingleAuthor = offerForAll && authorKeys.size == 1
        // A group admin gets for-all instead of "both"; bothLabel also returns null for any kind
        // other than chat or group.
        val both = if (offerForAll) null else bothLabel(kind, title)
        return DeleteRequest(
            both,
            both != null,
            offerForAll,
            allSingleAuthor,
            if (allSingleAuthor) authorKeys.first() else "",
            when {
                offerForAll && ids.size > 1 -> "确定为所有人删除已选的 ${ids.size} 条消息？"
                offerForAll -> "确定为所有人删除这条消息？"
                else -> deleteBody(ids.size)
            },
        )
    }

    fun bothLabel(kind: String, peerName: String): String? = when (kind) {
        "chat" -> "同时为${peerName.ifBlank { "对方" }}删除"
        "group" -> "同时为所有人删除"
        else -> null
    }

    fun deleteBody(count: Int): String = if (count > 1) "确定删除已选的 $count 条消息？" else "确定删除这条消息？"

    /** Clipboard lines for a selection, time-ordered, each "<human label>:\n<text>", blank-line joined.
     *  `rows` are (humanName, message) pairs. */
    fun copyBlocks(rows: List<Pair<String, ChatMessageDto>>): String =
        rows.sortedBy { it.second.createdAt }.joinToString("\n\n") { (label, m) ->
            "$label:\n${when (m.mediaKind) { "image" -> "🖼 Photo"; "video" -> "🎬 Video"; else -> m.text }}"
        }

    /** One-line reply quote, truncated to 200 characters. A tombstone reads "消息已删除". */
    fun quote(msg: ChatMessageDto): String {
        if (msg.deleted) return "消息已删除"
        return MessageWire.replyPreview(msg).take(200)
    }

    /** An album is one media group to the user: selecting one of its items means every loaded item
     *  in that group. A message with groupCount>1 also expands by group id; a plain single message
     *  (or an unknown id) is acted on by id alone. */
    fun expandAlbumIds(ids: Collection<String>, messages: List<ChatMessageDto>): List<String> {
        val groups = messages.filter { it.groupId.isNotBlank() }.groupBy { it.groupId }
        // Blank ids are dropped; the linked set keeps first-selection order and collapses two
        // picks from one album into a single entry per id.
        return ids.filter { it.isNotBlank() }.fold(linkedSetOf<String>()) { out, id ->
            val message = messages.find { it.id == id }
            val group = message?.groupId?.takeIf { it.isNotBlank() }?.let(groups::get)
            // An album with only one loaded item still expands when groupCount > 1, but only to
            // the items actually loaded.
            if (message != null && group != null && (group.size > 1 || message.groupCount > 1)) group.forEach { out += it.id }
            else out += id
            out
        }.toList()
    }

    /** Forward targets: non-system, unlocked dialogs (the saved box even when locked), excluding
     *  channels, system and friend-request rows. */
    fun forwardTargets(dialogs: List<DialogDto>): List<DialogDto> =
        dialogs.filter { !it.system && (!it.locked || it.kind == "saved") && it.kind != "channel" && it.kind != "system" && it.kind != "friend-requests" && it.id != "friend-requests" }

    /** Case-insensitive title/id contains filter for the forward picker. */
    fun filterTargets(targets: List<DialogDto>, query: String): List<DialogDto> {
        val q = query.trim().lowercase()
        // A blank or whitespace-only query returns every target unchanged.
        if (q.isEmpty()) return targets
        return targets.filter { it.title.lowercase().contains(q) || it.id.lowercase().contains(q) }
    }

    /** The sheet-row preview shown for a forward target: the saved box is its own storage, a group
     *  is a group chat, a direct chat shows the peer presence. */
    fun targetPreview(d: DialogDto, presenceText: String): String = when (d.kind) {
        "saved" -> "你的云端存储"
        "group" -> "群聊"
        else -> presenceText.ifBlank { "单聊" }
    }
}
