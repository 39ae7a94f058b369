package im.qilin.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Merges server dialogs with the local fixed rows: friend requests first, then system rows, then the rest by recency. */
object DialogList {
    /**
     * These ids mark the fixed rows that merge creates or rewrites. displayTitle, preview,
     * directChatPeer and the icon and avatar helpers check them to give those rows fixed text and
     * to exclude them from direct-chat handling.
     */
    const val FRIEND_REQUESTS_ID = "friend-requests"
    const val SAVED_ID = "saved"
    const val SYSTEM_MESSAGE_ID = "system"

    /**
     * Carries the locally known system rows into merge. A null message gets a placeholder row, a
     * null announcement adds no row, and friendIncoming becomes both the unread count and the
     * preview text of the friend-request row.
     */
    data class SystemBundle(
        val message: DialogDto?,
        val announcement: DialogDto?,
        val friendIncoming: Int = 0,
    )

    /**
     * byId is insertion-ordered and keyed by id, so a later write under the same id replaces the
     * earlier row. The result is the friend-request row, then the system rows, then all other rows
     * with the newest lastAt first.
     */
    fun merge(serverDialogs: List<DialogDto>, system: SystemBundle): List<DialogDto> {
        val byId = LinkedHashMap<String, DialogDto>()
        for (d in serverDialogs) {
            // Rows with blank ids are dropped, and with duplicate server ids the later row wins.
            if (d.id.isNotBlank()) byId[d.id] = d
        }
        /**
         * This row is always written, so a server row with this id is replaced. With
         * friendIncoming 3 the preview is "3 条待处理" and unread is 3; with 0 the no-request text is
         * shown.
         */
        byId[FRIEND_REQUESTS_ID] = DialogDto(
            id = FRIEND_REQUESTS_ID,
            title = "好友申请",
            kind = "settings",
            last = if (system.friendIncoming > 0) "${system.friendIncoming} 条待处理" else "没有新的申请",
            unread = system.friendIncoming,
            system = true,
            locked = true,
        )
        /**
         * Replaces any server row under the message's own id, forcing its title, kind "chat" and
         * the system and locked flags; its last text is kept unless blank.
         */
        system.message?.let {
            byId[it.id] = it.copy(
                title = "系统消息",
                kind = "chat",
                last = it.last.ifBlank { "暂无系统消息" },
                system = true,
                locked = true,
            )
        } ?: run {
            // A placeholder is added only when no message was supplied and the server sent nothing
            // under SYSTEM_MESSAGE_ID; a server row with that id stays as sent.
            if (!byId.containsKey(SYSTEM_MESSAGE_ID)) {
                byId[SYSTEM_MESSAGE_ID] = DialogDto(
                    id = SYSTEM_MESSAGE_ID,
                    title = "系统消息",
                    kind = "chat",
                    last = "暂无系统消息",
                    system = true,
                    locked = true,
                )
            }
        }
        /**
         * Without an announcement, merge adds no announcement row.
         */
        system.announcement?.let {
            byId[it.id] = it.copy(
                title = "系统公告",
                kind = "channel",
                last = it.last.ifBlank { "暂无公告" },
                system = true,
                locked = true,
            )
        }
        /**
         * After merge the saved row always exists; an existing one keeps its other fields and only
         * has its title, its kind and a blank last rewritten.
         */
        if (!byId.containsKey(SAVED_ID)) {
            byId[SAVED_ID] = DialogDto(
                id = SAVED_ID,
                title = "草稿",
                kind = "saved",
                last = "你的云端存储",
                system = false,
                locked = true,
            )
        } else {
            val saved = byId[SAVED_ID]!!
            byId[SAVED_ID] = saved.copy(title = "草稿", kind = "saved", last = saved.last.ifBlank { "你的云端存储" })
        }

        /**
         * Removed from the map so it can be placed first; the !! holds because the row was
         * inserted above.
         */
        val friendRequest = byId.remove(FRIEND_REQUESTS_ID)!!

        /**
         * Rows of kind "channel" sort after the other system rows, and ties sort by id, so the
         * system message row comes before the announcement row.
         */
        val systemRows = byId.values
            .filter { it.system && it.id != FRIEND_REQUESTS_ID }
            .sortedWith(compareBy({ if (it.kind == "channel") 1 else 0 }, { it.id }))

        val systemIds = systemRows.map { it.id }.toSet()

        /**
         * Rows compare by the text of lastAt, so the order matches time order only when the
         * timestamps share one fixed-width format; a blank lastAt sorts last.
         */
        val rest = byId.values
            .filter { it.id !in systemIds }
            .sortedByDescending { it.lastAt.ifBlank { "" } }

        return listOf(friendRequest) + systemRows + rest
    }

    /**
     * Special rows get fixed titles, checked in order: friend requests, saved, system chat, then a
     * system or locked channel. Other rows use their own title or a generic fallback. PeerNames
     * may rewrite the title; without it, or when it returns null, the text before "@" is used.
     */
    fun displayTitle(dialog: DialogDto, peers: PeerNames? = null): String {
        val base = when {
            dialog.id == FRIEND_REQUESTS_ID -> "好友申请"
            dialog.id == SAVED_ID || dialog.kind == "saved" -> "草稿"
            dialog.system && dialog.kind == "chat" -> "系统消息"
            dialog.system && dialog.kind == "channel" || dialog.locked && dialog.kind == "channel" -> "系统公告"
            else -> dialog.title.ifBlank { "会话" }
        }
        return peers?.enrichTitle(dialog.copy(title = base)) ?: stripUidFallback(base)
    }

    /**
     * Branch order matters, because special rows and blank previews are handled before sender
     * prefixes. A group, channel or chatroom row with a sender becomes "sender: text"; for
     * example, lastFrom "alice@host" with no peers gives "alice: hi".
     */
    fun preview(dialog: DialogDto, peers: PeerNames? = null): String = when {
        dialog.id == FRIEND_REQUESTS_ID -> dialog.last.ifBlank { "没有新的申请" }
        dialog.system && dialog.last.isBlank() ->
            if (dialog.kind == "channel") "暂无公告" else "暂无系统消息"
        dialog.kind == "saved" || dialog.id == SAVED_ID -> dialog.last.ifBlank { "你的云端存储" }
        dialog.last.isBlank() -> {
            when (dialog.kind) {
                "group" -> "群聊"
                "channel" -> "频道"
                else -> ""
            }
        }
        (dialog.kind == "group" || dialog.kind == "channel" || dialog.kind == "chatroom") && dialog.lastFrom.isNotBlank() -> {
            // "你" is kept as it is and system rows get their fixed labels. Otherwise PeerNames may
            // supply a name, and failing that, the text before "@" is shown.
            val from = when {
                dialog.lastFrom == "你" -> "你"
                dialog.system && dialog.kind == "channel" -> "系统公告"
                dialog.system && dialog.kind == "chat" -> "系统消息"
                peers != null -> peers.enrichPreviewFrom(dialog.lastFrom) ?: stripUidFallback(dialog.lastFrom)
                else -> stripUidFallback(dialog.lastFrom)
            }
            "$from: ${dialog.last}"
        }
        else -> dialog.last
    }

    /** Drops the `@domain` part of a JID. */
    fun stripUidFallback(raw: String): String {
        // Cuts at the first "@", so "a@b@c" gives "a".
        if ("@" in raw) return raw.substringBefore("@")
        return raw
    }

    /**
     * Blank text is false and any text containing "@" is true; other text is judged by
     * PeerNames.looksLikeUid.
     */
    fun looksLikeAddress(raw: String): Boolean {
        val t = raw.trim()
        if (t.isEmpty()) return false
        if ("@" in t) return true
        return PeerNames.looksLikeUid(t)
    }

    /** Prefer human titles over address-shaped ids. */
    fun preferDisplayTitle(incoming: String, existing: String): String {
        val inc = incoming.trim()
        val exi = existing.trim()
        if (inc.isBlank()) return exi
        // An address-like incoming title loses only to an existing title that is non-blank and
        // readable. For example, incoming "bob@host" against existing "Bob" keeps "Bob". When both
        // look like addresses, incoming wins.
        if (looksLikeAddress(inc) && exi.isNotBlank() && !looksLikeAddress(exi)) return exi
        return inc
    }

    /** Preview row: prefer readable sender names over raw `@` ids; keep `你` for self. */
    fun preferLastFrom(incoming: String, existing: String): String {
        val inc = incoming.trim()
        val exi = existing.trim()
        if (inc.isBlank()) return exi
        // The self marker always wins. The check below keeps an existing "你" from replacing an
        // incoming address.
        if (inc == "你") return inc
        if (looksLikeAddress(inc) && exi.isNotBlank() && !looksLikeAddress(exi) && exi != "你") return exi
        return inc
    }

    /**
     * Whitespace-only text counts as a placeholder. preferLast and keepLocalPreview use this test
     * to rank real message text above fixed fallback texts.
     */
    fun isPlaceholderLast(last: String): Boolean {
        val t = last.trim()
        if (t.isEmpty()) return true
        return t in setOf(
            "群聊", "公开群", "频道",
            "你的云端存储",
            "没有新的申请",
            "暂无系统消息", "暂无公告",
            "陌生人", "只有你能看",
        )
    }

    /** Prefer a real message snippet over server/local placeholders. */
    fun preferLast(incoming: String, existing: String): String {
        val inc = incoming.trim()
        val exi = existing.trim()
        if (inc.isBlank()) return exi
        // Real incoming text always wins. A placeholder yields to real existing text, and if both
        // are placeholders the incoming one is kept.
        if (!isPlaceholderLast(inc)) return inc
        if (exi.isNotBlank() && !isPlaceholderLast(exi)) return exi
        return inc
    }

    /** Pick system row (系统消息 / 系统公告) with the freshest preview. */
    fun preferSystemRow(current: DialogDto?, incoming: DialogDto): DialogDto {
        // When the ids differ, the incoming row simply replaces the current one. lastAt values
        // compare as text. On a tie the incoming row is kept with the smaller unread count, so 2
        // against 0 gives 0.
        if (current == null || current.id != incoming.id) return incoming
        val curAt = current.lastAt.orEmpty()
        val incAt = incoming.lastAt.orEmpty()
        if (curAt > incAt) return current
        if (incAt > curAt) return incoming
        return incoming.copy(unread = minOf(current.unread, incoming.unread))
    }

    private fun bareUserJid(raw: String): String? {
        val t = raw.substringBefore("/").trim()
        if (t.isEmpty() || "@" !in t) return null
        if ("@conference." in t) return null
        return t.lowercase()
    }

    /** XMPP 1:1 chat JID, or null for rooms / system rows. */
    fun directChatPeer(dialog: DialogDto): String? {
        // Only non-system "chat" rows that are not fixed rows pass. The peer field is tried first
        // and the id is the fallback.
        if (dialog.system || dialog.kind != "chat") return null
        if (dialog.kind == SAVED_ID || dialog.id == FRIEND_REQUESTS_ID || dialog.id == SAVED_ID || dialog.id == SYSTEM_MESSAGE_ID) return null
        return bareUserJid(dialog.peer) ?: bareUserJid(dialog.id)
    }

    /**
     * Matches ids such as "chat-12-34": "chat-" followed by two runs of digits joined by a hyphen.
     */
    fun isCanonicalDirectId(id: String): Boolean = id.matches(Regex("^chat-\\d+-\\d+$"))

    /** Keeps one row per direct-chat contact, merging duplicate rows. */
    fun collapseDirectChats(rows: List<DialogDto>): List<DialogDto> {
        // The first pass folds rows that share a peer in list order. The second pass keeps the
        // original order: each peer's merged row goes where its first row was, later duplicates
        // are dropped, and rows without a direct peer pass through unchanged.
        if (rows.size < 2) return rows
        val byPeer = HashMap<String, DialogDto>()
        for (row in rows) {
            val peer = directChatPeer(row) ?: continue
            val prev = byPeer[peer]
            val next = if (prev == null) row else mergeDirectTwin(prev, row)
            byPeer[peer] = next
        }
        if (byPeer.isEmpty()) return rows
        val emitted = HashSet<String>()
        var changed = false
        val out = ArrayList<DialogDto>(rows.size)
        for (row in rows) {
            val peer = directChatPeer(row)
            if (peer == null) {
                out.add(row)
                continue
            }
            if (!emitted.add(peer)) {
                changed = true
                continue
            }
            val merged = byPeer[peer]!!
            if (merged != row) changed = true
            out.add(merged)
        }
        // When nothing was merged or dropped, the same list instance comes back.
        return if (changed) out else rows
    }

    private fun mergeDirectTwin(a: DialogDto, b: DialogDto): DialogDto {
        // The canonical row is the one whose id matches the canonical pattern when only one of
        // them does; otherwise it is the row with the later lastAt, with a winning ties.
        val canonical = when {
            isCanonicalDirectId(a.id) && !isCanonicalDirectId(b.id) -> a
            isCanonicalDirectId(b.id) && !isCanonicalDirectId(a.id) -> b
            else -> if (b.lastAt > a.lastAt) b else a
        }
        val other = if (canonical.id == a.id) b else a
        // newerFirst is the row with the later lastAt, with canonical winning ties; fallback is
        // the other row.
        val newerFirst = if (other.lastAt > canonical.lastAt) other else canonical
        val fallback = if (newerFirst.id == canonical.id) other else canonical
        val mergedLast = preferLast(newerFirst.last, fallback.last)
        // When newerFirst's text is kept, its sender and time are used. Otherwise the fallback's
        // non-blank values are used. For example, if the newer row shows "群聊" and the older shows
        // "hello", preferLast picks "hello", so lastFrom and lastAt come from the older row.
        val mergedFrom = when {
            mergedLast == newerFirst.last && newerFirst.last.isNotBlank() ->
                newerFirst.lastFrom.ifBlank { fallback.lastFrom }
            fallback.lastFrom.isNotBlank() -> fallback.lastFrom
            else -> newerFirst.lastFrom
        }
        val mergedLastAt = when {
            mergedLast == newerFirst.last && newerFirst.lastAt.isNotBlank() -> newerFirst.lastAt
            fallback.lastAt.isNotBlank() -> fallback.lastAt
            else -> newerFirst.lastAt
        }
        // The other row's title is offered as the incoming title, so a readable canonical title
        // beats an address-shaped one.
        val mergedTitle = preferDisplayTitle(other.title, canonical.title)
        val mergedPeer = canonical.peer.ifBlank { other.peer }.ifBlank { directChatPeer(other).orEmpty() }
        // Unread takes the maximum, muted is set if either row is muted, stranger only if both
        // rows are strangers, and a recognised plan key on the other row overrides the canonical
        // one.
        return canonical.copy(
            title = mergedTitle,
            peer = mergedPeer,
            last = mergedLast,
            lastAt = mergedLastAt,
            lastFrom = mergedFrom,
            unread = maxOf(canonical.unread, other.unread),
            muted = canonical.muted || other.muted,
            avatar = canonical.avatar.ifBlank { other.avatar },
            planKey = mergePlan(canonical.planKey, other.planKey),
            stranger = canonical.stranger && other.stranger,
        )
    }

    /**
     * True means the local preview is kept. A local time is required, and real remote text beats a
     * local placeholder. Without a remote time, non-blank local text is kept; otherwise local is
     * kept only if its time is greater as text.
     */
    fun keepLocalPreview(localLast: String, localLastAt: String, remoteLast: String, remoteLastAt: String): Boolean {
        if (localLastAt.isBlank()) return false
        if (isPlaceholderLast(localLast) && !isPlaceholderLast(remoteLast)) return false
        if (remoteLastAt.isBlank()) return localLast.isNotBlank()
        return localLastAt > remoteLastAt
    }

    fun avatarLabel(title: String): String {
        val t = title.trim()
        if (t.isEmpty()) return "?"
        val c = t.first()
        // ASCII letters are uppercased, so "alice" gives "A"; any other first character is
        // returned as it is.
        return if (c in 'a'..'z' || c in 'A'..'Z') c.uppercaseChar().toString() else c.toString()
    }

    /** Stable key for the generated avatar palette. */
    fun avatarSeed(dialog: DialogDto): String = when {
        // System and fixed rows are seeded by id, chats by peer, and groups by the room address
        // from XmppAddresses.roomJid, each falling back to the id when blank.
        dialog.system || dialog.id == FRIEND_REQUESTS_ID || dialog.id == SAVED_ID -> dialog.id
        dialog.kind == "chat" -> dialog.peer.ifBlank { dialog.id }
        dialog.kind == "group" -> XmppAddresses.roomJid(dialog.peer, dialog.id).ifBlank { dialog.id }
        else -> dialog.id
    }

    /**
     * A 31-multiplier string hash that wraps on Int overflow; clearing the sign bit keeps the
     * result in 0..7. For "ab": 97×31+98 = 3105, and 3105 % 8 = 1.
     */
    fun avatarColorIndex(seed: String): Int {
        var h = 0
        for (c in seed) h = h * 31 + c.code
        return (h and Int.MAX_VALUE) % 8
    }

    /**
     * Only non-system chat rows get a badge, and badgePlan returns "platinum", "diamond" or an
     * empty string.
     */
    fun vipPlanOf(dialog: DialogDto): String {
        if (dialog.system || dialog.kind != "chat") return ""
        return badgePlan(dialog.planKey)
    }

    fun badgePlan(planKey: String): String {
        val k = planKey.trim().lowercase()
        return when (k) {
            "platinum", "diamond" -> k
            else -> ""
        }
    }

    /**
     * Only "platinum", "diamond" or "free" replace the previous value, after trimming and
     * lowercasing. Blank or unknown incoming keys keep previous unchanged.
     */
    fun mergePlan(previous: String, incoming: String): String {
        val key = incoming.trim().lowercase()
        return when (key) {
            "platinum", "diamond", "free" -> key
            else -> previous
        }
    }

    /**
     * The first match wins. Friend-request, saved and system-chat rows share the settings icon,
     * and unknown kinds map to "user".
     */
    fun typeIconKind(dialog: DialogDto): String = when {
        dialog.id == FRIEND_REQUESTS_ID -> "settings"
        dialog.kind == SAVED_ID -> "settings"
        dialog.id == SAVED_ID -> "settings"
        dialog.system && dialog.kind == "chat" -> "settings"
        dialog.kind == "chatroom" -> "chatroom"
        dialog.kind == "group" -> "group"
        dialog.kind == "channel" -> "channel"
        else -> "user"
    }

    fun isFixedOrSystem(dialog: DialogDto): Boolean =
        dialog.id == FRIEND_REQUESTS_ID ||
            dialog.id == SAVED_ID ||
            dialog.kind == SAVED_ID ||
            dialog.system

    /** 1:1 chat whose peer is the current account. */
    fun isSelfChat(dialog: DialogDto, selfJid: String): Boolean {
        if (dialog.kind != "chat" || dialog.system) return false
        // The resource part is dropped before the case-insensitive compare; a blank self address
        // never matches.
        val self = selfJid.substringBefore("/").trim()
        if (self.isBlank()) return false
        val peer = dialog.peer.ifBlank { dialog.id }.substringBefore("/").trim()
        return peer.equals(self, ignoreCase = true)
    }

    fun withoutSelf(dialogs: List<DialogDto>, selfJid: String): List<DialogDto> {
        if (selfJid.isBlank()) return dialogs
        val filtered = dialogs.filter { !isSelfChat(it, selfJid) }
        // When no self chat was removed, the same list instance comes back.
        return if (filtered.size != dialogs.size) filtered else dialogs
    }

    fun formatListTime(iso: String?, zone: ZoneId = ZoneId.systemDefault()): String {
        if (iso.isNullOrBlank()) return ""
        // The plain Instant form is tried first, then zoned or offset ISO date-times; unparseable
        // input gives an empty string.
        val instant = runCatching { Instant.parse(iso) }.getOrNull()
            ?: runCatching { ZonedDateTime.parse(iso, DateTimeFormatter.ISO_DATE_TIME).toInstant() }.getOrNull()
            ?: return ""
        val date = instant.atZone(zone).toLocalDate()
        val today = LocalDate.now(zone)
        val time = instant.atZone(zone).toLocalTime()
        return when {
            date == today -> String.format(Locale.getDefault(), "%02d:%02d", time.hour, time.minute)
            date == today.minusDays(1) -> "昨天"
            // isAfter(today − 7) covers two to six days ago, so a date exactly seven days back
            // falls through to the month/day form.
            date.isAfter(today.minusDays(7)) -> when (date.dayOfWeek.value) {
                1 -> "周一"
                2 -> "周二"
                3 -> "周三"
                4 -> "周四"
                5 -> "周五"
                6 -> "周六"
                else -> "周日"
            }
            else -> "${date.monthValue}月${date.dayOfMonth}日"
        }
    }
}
