/*
 * Turns the attribute maps parsed from a chat stanza into a display-ready ChatMessageDto, and
 * supplies the Chinese labels used for calls, notices and auto-delete timers. apply is the entry
 * point: a notice map takes priority and returns early, as a call record, as a notice line or as
 * null. Otherwise file attributes are merged first, then link attributes through applyLink. The
 * label helpers hold no state and can be called on their own.
 */
package im.qilin.app.data

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

object StanzaFields {

    /**
     * Null can only come from the notice branch, and the file and link maps are ignored whenever
     * notice is non-null.
     */
    fun apply(
        dto: ChatMessageDto,
        notice: Map<String, String>?,
        file: Map<String, String>?,
        body: String,
        room: Boolean,
        selfJid: String,
        peerJid: String,
        sender: String,
        link: Map<String, String>? = null,
    ): ChatMessageDto? {
        notice?.let { stance ->
            val kind = stance["kind"].orEmpty().ifBlank { "notice" }
            // Only one-to-one chats get call records; in rooms a call- kind falls through to the
            // generic notice path below.
            if (kind.startsWith("call-") && !room) {
                // Call kinds outside CALL_RESULT_KINDS yield null.
                if (kind !in CALL_RESULT_KINDS) return null
                // Without an explicit initiator, the message's own side is assumed: self when
                // dto.mine, otherwise the peer.
                val initiator = stance["initiator"].orEmpty().ifBlank {
                    if (dto.mine) selfJid else peerJid
                }
                // Compared by bare JID, ignoring case, so "Me@host/phone" matches "me@host"; a
                // blank selfJid always makes the call incoming.
                val outgoing = bare(initiator).equals(bare(selfJid), ignoreCase = true) && selfJid.isNotBlank()
                val video = stance["media"] == "video"
                return dto.copy(
                    text = callResultBody(kind, video, outgoing),
                    mine = outgoing,
                    mediaKind = if (video) "video" else "voice",
                    fileId = "",
                    durationMs = stance["durationMs"]?.toLongOrNull()?.coerceAtLeast(0) ?: 0,
                    noticeKind = kind,
                )
            }
            if (kind in SILENT_KINDS) return null
            // Pin and unpin notices yield null unless notify is exactly "1".
            if ((kind == "pin" || kind == "unpin") && stance["notify"] != "1") return null
            // chatLocal is the peer's local part, e.g. "alice@host/phone" becomes "alice", used as
            // the fallback target name.
            val text = noticeText(kind, stance, body.trim(), dto.mine, sender, bare(peerJid).substringBefore("@"))
            return dto.copy(text = text, mediaKind = "notice", noticeKind = kind)
        }

        var result = dto
        file?.let { file ->
            if (result.fileId.isBlank() && file["id"].orEmpty().isNotBlank()) {
                val mime = file["mime"].orEmpty()
                // An unknown declared kind such as "sticker" is replaced by the MIME-derived kind,
                // e.g. image/png gives "image".
                val mediaKind = file["mediaKind"].orEmpty().ifBlank { file["kind"].orEmpty() }
                // Text is replaced by the caption, even when that is empty; missing or unparsable
                // numbers become 0.
                result = result.copy(
                    text = file["caption"].orEmpty(),
                    mediaKind = if (mediaKind in MEDIA_KINDS) mediaKind else kindFromMime(mime),
                    fileId = file["id"].orEmpty(),
                    fileName = file["name"].orEmpty(),
                    mime = mime,
                    thumbObjectId = file["thumbObjectId"].orEmpty(),
                    size = file["size"]?.toLongOrNull() ?: 0,
                    durationMs = file["durationMs"]?.toLongOrNull() ?: 0,
                    width = file["width"]?.toIntOrNull() ?: 0,
                    height = file["height"]?.toIntOrNull() ?: 0,
                    waveform = file["waveform"].orEmpty(),
                    caption = file["caption"].orEmpty(),
                    title = file["title"].orEmpty(),
                    artist = file["artist"].orEmpty(),
                    groupId = file["groupId"].orEmpty(),
                    groupIndex = file["groupIndex"]?.toIntOrNull() ?: 0,
                    groupCount = file["groupCount"]?.toIntOrNull() ?: 0,
                )
            }
        }
        // Link attributes are applied last, on top of any file result.
        return link?.let { applyLink(result, it, body) } ?: result
    }

    /**
     * Each missing or blank map value keeps the DTO's existing value, and the message is always
     * marked as a link.
     */
    private fun applyLink(dto: ChatMessageDto, link: Map<String, String>, body: String): ChatMessageDto {
        // Kind falls back to the existing linkKind, then to "web".
        val linkKind = link["kind"].orEmpty().ifBlank { dto.linkKind }.ifBlank { "web" }
        val url = link["url"].orEmpty().ifBlank { dto.linkUrl }
        if (linkKind.isBlank() && url.isBlank() && dto.linkKind.isBlank()) return dto
        // Only "1" or "0" changes the public flag; any other value keeps the previous one.
        val publicChannel = when (link["public"]) {
            "1" -> true
            "0" -> false
            else -> dto.linkIsPublic
        }
        val text = when {
            dto.mediaKind == "link" && dto.text.isNotBlank() -> dto.text
            // A body starting with "{" or the qilin-omemo: prefix is not used as text; the
            // existing text, or the URL if that is blank, is used instead.
            body.isBlank() || body.startsWith("{") || body.startsWith("qilin-omemo:") -> dto.text.ifBlank { url }
            else -> body
        }
        return dto.copy(
            text = text,
            mediaKind = "link",
            title = link["title"].orEmpty().ifBlank { dto.title },
            linkKind = linkKind,
            linkUrl = url,
            linkAbout = link["about"].orEmpty().ifBlank { dto.linkAbout },
            linkAvatar = link["avatar"].orEmpty().ifBlank { dto.linkAvatar },
            linkSiteName = link["siteName"].orEmpty().ifBlank { dto.linkSiteName },
            linkChannelId = link["channelId"].orEmpty().ifBlank { dto.linkChannelId },
            linkGroupId = link["groupId"].orEmpty().ifBlank { dto.linkGroupId },
            linkInviteToken = link["token"].orEmpty().ifBlank { dto.linkInviteToken },
            linkSubscriberCount = link["subscribers"]?.toIntOrNull()?.takeIf { it > 0 } ?: dto.linkSubscriberCount,
            linkMemberCount = link["members"]?.toIntOrNull()?.takeIf { it > 0 } ?: dto.linkMemberCount,
            linkIsPublic = publicChannel,
        )
    }

    /**
     * Timeout and cancel share wording: the initiating side gets a cancelled-call label, the other
     * side a missed-call label. Unlisted kinds such as call-hangup get the plain voice or video
     * label.
     */
    fun callResultBody(kind: String, video: Boolean, outgoing: Boolean): String = when (kind) {
        "call-reject" -> if (video) "已拒绝视频通话" else "已拒绝"
        "call-busy" -> "线路忙"
        "call-timeout" -> if (outgoing) {
            if (video) "已取消视频通话" else "已取消通话"
        } else if (video) {
            "未接视频通话"
        } else {
            "未接来电"
        }
        "call-cancel" -> if (outgoing) {
            if (video) "已取消视频通话" else "已取消通话"
        } else if (video) {
            "未接视频通话"
        } else {
            "未接来电"
        }
        else -> if (video) "视频通话" else "语音通话"
    }

    fun callDurationLabel(ms: Long): String {
        // Negative input counts as zero and milliseconds are truncated: 125000 gives 2 minutes 5
        // seconds, 60000 gives minutes only, 999 gives 0 seconds.
        val sec = (ms.coerceAtLeast(0) / 1000).toInt()
        if (sec < 60) return "${sec}秒"
        val m = sec / 60
        val s = sec % 60
        return if (s == 0) "${m}分钟" else "${m}分${s}秒"
    }

    /**
     * Fractional presets match within 1e-9, while 24, 168 and 720 must be exact. Otherwise 0.75
     * gives 45 minutes, 48.0 gives 48 hours, and 1.5 prints as "1.5" hours.
     */
    fun autoDeleteLabel(hours: Double): String = when {
        hours <= 0 -> "不开启"
        abs(hours - 0.25) < 1e-9 -> "15分钟"
        abs(hours - 0.5) < 1e-9 -> "30分钟"
        abs(hours - 1.0) < 1e-9 -> "1个小时"
        hours == 24.0 -> "1天"
        hours == 168.0 -> "7天"
        hours == 720.0 -> "30天"
        hours < 1.0 -> "${(hours * 60).roundToInt()}分钟"
        hours == floor(hours) -> "${hours.toLong()}小时"
        else -> "${hours}小时"
    }

    fun noticeText(kind: String, attrs: Map<String, String>, body: String, mine: Boolean, sender: String, chatLocal: String): String {
        // Names fall back from the attribute to the sender or chat peer, then to a generic
        // placeholder.
        val actor = attrs["actor"].orEmpty().ifBlank { sender }.ifBlank { "对方" }
        val target = attrs["target"].orEmpty().ifBlank { chatLocal }.ifBlank { "对方" }
        // Block notices are always rendered locally, whatever the body says.
        if (kind == "block") {
            // Only action "off" means removal; any other or missing action is treated as adding to
            // the blacklist.
            val off = attrs["action"] == "off"
            return when {
                !off && mine -> "已将 $target 拉入黑名单"
                !off -> "您被 $actor 拉入黑名单"
                mine -> "已将 $target 移出黑名单"
                else -> "$actor 已将您移出黑名单"
            }
        }
        // For all other kinds a non-blank body wins over the built-in templates.
        if (body.isNotBlank()) return body
        return when (kind) {
            "history-cleared" -> "历史消息已清除"
            "pin" -> "${actor}置顶了一条消息"
            "unpin" -> "${actor}取消了置顶消息"
            "member-join" -> "${actor}加入群聊"
            "member-leave" -> "${actor}退出了群聊"
            "member-kick" -> "${actor}将${target}移出了群聊"
            "member-mute" -> {
                val label = attrs["label"].orEmpty()
                "${actor}禁言了${target}${if (label.isNotBlank()) " $label" else ""}"
            }
            "group-mute" -> "${actor}开启了全员禁言"
            "group-unmute" -> "${actor}关闭了全员禁言"
            "group-dissolve" -> "群主解散了群聊"
            "member-invite" -> "${actor}邀请${target}加入了群聊"
            else -> {
                // Any unlisted kind, including the default "notice", is read as an auto-delete
                // setting: hours above zero give the timer text, zero or unparsable hours give the
                // turned-off text.
                val hours = attrs["hours"]?.toDoubleOrNull() ?: 0.0
                val peer = sender.ifBlank { "对方" }
                if (hours > 0) "$peer 将消息设为${autoDeleteLabel(hours)}后自动删除" else "$peer 关闭了消息自动删除"
            }
        }
    }

    /**
     * Prefix match on the MIME type; empty or unknown types such as application/pdf map to "file".
     */
    fun kindFromMime(mime: String): String = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> "file"
    }

    /**
     * Public and checked by apply before building a call record.
     */
    val CALL_RESULT_KINDS = setOf("call-hangup", "call-reject", "call-cancel", "call-timeout", "call-busy")
    /**
     * Kinds for which apply returns null.
     */
    private val SILENT_KINDS = setOf("purge-sender", "friend-remove")
    /**
     * Declared media kinds that apply keeps as given instead of deriving from the MIME type.
     */
    private val MEDIA_KINDS = setOf("file", "image", "video", "audio", "voice")

    /**
     * Drops the resource part, then trims: " a@b/res" gives "a@b".
     */
    private fun bare(jid: String): String = jid.substringBefore("/").trim()
}
