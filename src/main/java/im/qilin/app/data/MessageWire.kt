/*
 * Converts chat messages between the app's JSON payload format and ChatMessageDto, and merges
 * successive copies of the same message. Incoming bodies pass through decodeBody, which sends them
 * to OMEMO decryption, to fromPayloadJson, or keeps them as plain text. fold collapses history
 * rows that carry corrections and retractions. keepRoomCard and keepChannelMedia merge a newer
 * copy with a stored one so that card and media fields survive. Outgoing payloads come from
 * textPayload and LinkCard, link extras round-trip through linkMetaJson and applyLinkMeta, and the
 * remaining helpers build previews and clock text. The object keeps no mutable state, and every
 * DTO change is made through copy.
 */
package im.qilin.app.data

import im.qilin.app.crypto.OmemoService
import im.qilin.app.crypto.QilinOmemo
import im.qilin.xmpp.ForwardRef
import im.qilin.xmpp.ReplyRef
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.time.OffsetDateTime
import java.time.ZoneId

object MessageWire {

    /**
     * These are the kinds for which fromPayloadJson reads one further key when both fileId and
     * objectId are blank. "link" and "text" are not in the set, so they never get that fallback.
     */
    private val MEDIA_PAYLOAD_KINDS = setOf("image", "video", "audio", "file", "voice")

    // ── Retract / correction folding ─────────────────────────────────────────

    data class HistoryRow(
        val msg: ChatMessageDto,
        val replaceId: String = "",
        val retractId: String = "",
    )

    /**
     * messages holds the surviving ordinary messages with their corrections applied. deletedIds
     * holds every retracted id, whether or not that id appears among the rows.
     */
    data class Folded(val messages: List<ChatMessageDto>, val deletedIds: Set<String>)

    /**
     * A row with a non-blank retractId is a retraction, a row with only a replaceId is a
     * correction, and any other row is an ordinary message. Example: m1 "hi", then a correction of
     * m1 to "hello" at t2, then another to "hey" at t3, yields m1 with text "hey" and edited=true.
     */
    fun fold(rows: List<HistoryRow>): Folded {
        // Retractions are collected from all rows regardless of order. A retracted id is dropped
        // below even if it also has corrections.
        val deleted = rows.mapNotNull { it.retractId.takeIf(String::isNotBlank) }.toSet()
        // Latest body correction per id, applied in createdAt order
        val corrections = mutableMapOf<String, ChatMessageDto>()
        // Rows are sorted by createdAt, so later corrections overwrite earlier ones in the map and
        // the latest one wins. A row with both ids counts only as a retraction.
        rows.sortedBy { it.msg.createdAt }.forEach { r ->
            if (r.replaceId.isNotBlank() && r.retractId.isBlank()) corrections[r.replaceId] = r.msg
        }
        // Only ordinary rows are emitted. Correction and retraction rows never appear in the
        // output themselves.
        val messages = rows
            .filter { it.replaceId.isBlank() && it.retractId.isBlank() }
            .map { it.msg }
            .filter { it.id !in deleted }
            .map { msg ->
                val fix = corrections[msg.id] ?: return@map msg
                // A correction with blank text leaves the message unchanged and does not mark it
                // edited.
                if (fix.text.isNotBlank())
                    // For messages that carry a fileId, the caption also takes the corrected text.
                    // Other messages keep their caption.
                    msg.copy(
                        text = fix.text,
                        caption = if (msg.fileId.isNotBlank()) fix.text else msg.caption,
                        edited = true,
                    )
                else msg
            }
        return Folded(messages, deleted)
    }

    // ── Envelope decoding (Qilin-local wire format) ──────────────────────────

    /**
     * Decode the raw message body into a ChatMessageDto. Bodies that are not a
     * Qilin payload are kept as plain text.
     */
    fun decodeBody(raw: String, omemo: OmemoService?, base: ChatMessageDto): ChatMessageDto {
        // The prefix checks below run on the trimmed body, and the plain-text fallback also stores
        // the trimmed text.
        val body = raw.trim()
        // Without an own OMEMO device nothing can be decrypted, so the message becomes a fixed
        // "cannot decrypt" text with mediaKind "text".
        if (body.startsWith("qilin-omemo:")) {
            val device = omemo?.ownDevice() ?: return base.copy(
                text = "无法解密的消息",
                mediaKind = "text",
            )
            // Any exception from parsing or decrypting gives the same fixed text, so a bad
            // envelope never throws out of decodeBody.
            return try {
                val env = QilinOmemo.parseEnvelope(
                    body.removePrefix("qilin-omemo:")
                )
                // The decrypted plaintext is always parsed as payload JSON. If it is not JSON,
                // JSONObject throws and the catch below turns it into the fixed text.
                fromPayloadJson(QilinOmemo.decryptMessage(env, device), base)
            } catch (e: Exception) {
                base.copy(text = "无法解密的消息", mediaKind = "text")
            }
        }
        // This is a textual check: the body starts with "{" and contains the quoted word kind. If
        // parsing fails, the raw body becomes the text and base.mediaKind is kept as is, even when
        // blank.
        if (body.startsWith("{") && body.contains("\"kind\"")) {
            return runCatching { fromPayloadJson(body, base) }
                .getOrElse { base.copy(text = body) }
        }
        // For plain text, a blank base.mediaKind becomes "text" and a non-blank one is kept.
        return base.copy(text = body, mediaKind = base.mediaKind.ifBlank { "text" })
    }

    /**
     * Throws JSONException when json is not a valid object, so callers are expected to catch it,
     * as decodeBody does.
     */
    fun fromPayloadJson(json: String, base: ChatMessageDto): ChatMessageDto {
        val o = JSONObject(json)
        // A missing or blank kind is treated as "text".
        val kind = o.optString("kind").ifBlank { "text" }
        // A payload is a notice when kind is "notice" or a noticeKind key exists. noticeKind falls
        // back to kind, so {"kind":"notice"} yields noticeKind "notice", and the text falls back
        // from text to body.
        if (kind == "notice" || o.has("noticeKind")) {
            return base.copy(
                text = o.optString("text").ifBlank { o.optString("body") },
                mediaKind = "notice",
                noticeKind = o.optString("noticeKind").ifBlank { o.optString("kind") },
            )
        }
        // Reply and forward values read here only fill fields that base leaves blank, so values
        // already on base take precedence.
        val replyToId = o.optString("").trim()
        val replyToJid = o.optString("").trim()
        val forwardJid = o.optString("forwardFromJid").trim()
        val forwardName = o.optString("forwardFromName").trim()
        // Any kind outside the listed ones becomes "text", but its file fields are still copied.
        // Link-only fields are filled only when kind is "link".
        return base.copy(
            text = o.optString("text").ifBlank { o.optString("caption") },
            mediaKind = when (kind) {
                "file", "image", "video", "audio", "voice", "link" -> kind
                else -> "text"
            },
            fileId = o.optString("fileId").ifBlank { o.optString("objectId") }.ifBlank {
                if (kind in MEDIA_PAYLOAD_KINDS) o.optString("")
                else ""
            },
            fileName = o.optString("name").ifBlank { o.optString("fileName") },
            mime = o.optString("mime"),
            thumbObjectId = o.optString("thumbObjectId"),
            size = o.optLong("size"),
            durationMs = o.optLong("durationMs"),
            width = o.optInt("width"),
            height = o.optInt("height"),
            waveform = waveformOf(o),
            caption = o.optString("caption"),
            title = o.optString("title"),
            artist = o.optString("artist"),
            groupId = o.optString("groupId"),
            groupIndex = o.optInt("groupIndex"),
            groupCount = o.optInt("groupCount"),
            linkKind = o.optString("linkKind").ifBlank { if (kind == "link") "web" else "" },
            linkUrl = o.optString("url").ifBlank { o.optString("linkUrl") },
            linkAbout = if (kind == "link") o.optString("about") else "",
            linkAvatar = if (kind == "link") o.optString("avatar") else "",
            linkSiteName = if (kind == "link") o.optString("siteName") else "",
            linkChannelId = if (kind == "link") o.optString("channelId") else "",
            linkGroupId = if (kind == "link") o.optString("groupId") else "",
            linkInviteToken = if (kind == "link") o.optString("inviteToken") else "",
            linkSubscriberCount = if (kind == "link") o.optInt("subscriberCount") else 0,
            linkMemberCount = if (kind == "link") o.optInt("memberCount") else 0,
            linkIsPublic = if (kind == "link") publicFlag(o) else null,
            replyToId = base.replyToId.ifBlank { replyToId },
            replyToJid = base.replyToJid.ifBlank {
                // The reply JID is kept only when the payload also has a reply id, so a JID with
                // no id is dropped.
                replyToJid.takeIf { replyToId.isNotBlank() }.orEmpty()
            },
            replyToName = base.replyToName.ifBlank {
                if (replyToId.isBlank()) ""
                else o.optString("replyToName").trim().ifBlank {
                    // The reply name falls back to the JID's part before "@", for example
                    // "li@host" gives "li".
                    replyToJid.substringBefore("@")
                }
            },
            replyToBody = base.replyToBody.ifBlank {
                // The reply body is capped at 200 characters, the same cap that textPayload and
                // payloadJson apply.
                if (replyToId.isBlank()) ""
                else o.optString("replyToBody").trim().take(200)
            },
            forwardFromJid = base.forwardFromJid.ifBlank { forwardJid },
            forwardFromName = base.forwardFromName.ifBlank { forwardName.ifBlank { forwardJid.substringBefore("@") } },
        )
    }

    /**
     * Merges an incoming copy of a message with the previous one. When the previous
     * copy was a room card (group, channel or invite) and the incoming one is not,
     * the card fields of the previous copy are kept as long as either copy points
     * at a room link.
     */
    fun keepRoomCard(prev: ChatMessageDto, incoming: ChatMessageDto): ChatMessageDto {
        // A linkKind counts as a room when it is "group" or "channel", or when it ends with
        // "invite".
        val prevIsRoom = prev.linkKind == "group" ||
            prev.linkKind == "channel" ||
            prev.linkKind.endsWith("invite")
        val incomingIsRoom = incoming.linkKind == "group" ||
            incoming.linkKind == "channel" ||
            incoming.linkKind.endsWith("invite")
        // Card fields need protecting only when prev is a room card and incoming is not. Every
        // other case goes straight to the media merge.
        if (!prevIsRoom || incomingIsRoom) {
            return keepChannelMedia(prev, incoming)
        }

        // Each side's URL is its linkUrl, or else the first http(s) URL in its text.
        val incomingUrl = incoming.linkUrl.ifBlank { firstUrl(incoming.text).orEmpty() }
        val prevUrl = prev.linkUrl.ifBlank { firstUrl(prev.text).orEmpty() }
        val roomReplace = isRoomShortLink(incomingUrl) || isRoomShortLink(prevUrl)
        // If neither URL is a room short link, incoming is returned unmerged. That also skips the
        // view and comment maxima of keepChannelMedia.
        if (!roomReplace) return incoming

        // prev card values win whenever they are non-blank, positive or non-null, and siteName is
        // cleared. Example: prev is a group card with 12 members and incoming is plain text with
        // the same room link and 0 members; the result is a group link card with 12 members.
        return keepChannelMedia(
            prev,
            incoming.copy(
                mediaKind = "link",
                linkKind = prev.linkKind,
                linkUrl = prev.linkUrl.ifBlank { incoming.linkUrl },
                title = prev.title.ifBlank { incoming.title },
                linkAbout = prev.linkAbout.ifBlank { incoming.linkAbout },
                linkAvatar = prev.linkAvatar.ifBlank { incoming.linkAvatar },
                linkSiteName = "",
                linkChannelId = prev.linkChannelId.ifBlank { incoming.linkChannelId },
                linkGroupId = prev.linkGroupId.ifBlank { incoming.linkGroupId },
                linkInviteToken = prev.linkInviteToken.ifBlank { incoming.linkInviteToken },
                linkSubscriberCount =
                    if (prev.linkSubscriberCount > 0) prev.linkSubscriberCount else incoming.linkSubscriberCount,
                linkMemberCount =
                    if (prev.linkMemberCount > 0) prev.linkMemberCount else incoming.linkMemberCount,
                linkIsPublic =
                    if (prev.linkIsPublic != null) prev.linkIsPublic else incoming.linkIsPublic,
            ),
        )
    }

    /**
     * Keeps the media of the previous copy when the incoming copy carries none, and
     * keeps the highest view and comment counts of both.
     */
    fun keepChannelMedia(prev: ChatMessageDto, incoming: ChatMessageDto): ChatMessageDto {
        // Media is carried over only when incoming has no fileId, is blank or "text" kind, and
        // prev does have a fileId.
        val merged = if (incoming.fileId.isBlank() &&
            (incoming.mediaKind.isBlank() || incoming.mediaKind == "text") &&
            prev.fileId.isNotBlank()
        ) {
            // In this branch incoming values win field by field and prev fills the gaps.
            // groupIndex counts as present when it is non-zero, while groupCount counts only when
            // it is above 0.
            incoming.copy(
                mediaKind = prev.mediaKind,
                fileId = prev.fileId,
                fileName = incoming.fileName.ifBlank { prev.fileName },
                mime = incoming.mime.ifBlank { prev.mime },
                thumbObjectId = incoming.thumbObjectId.ifBlank { prev.thumbObjectId },
                size = if (incoming.size > 0L) incoming.size else prev.size,
                durationMs = if (incoming.durationMs > 0L) incoming.durationMs else prev.durationMs,
                width = if (incoming.width > 0) incoming.width else prev.width,
                height = if (incoming.height > 0) incoming.height else prev.height,
                waveform = incoming.waveform.ifBlank { prev.waveform },
                caption = incoming.caption.ifBlank { prev.caption },
                title = incoming.title.ifBlank { prev.title },
                artist = incoming.artist.ifBlank { prev.artist },
                groupId = incoming.groupId.ifBlank { prev.groupId },
                groupIndex = if (incoming.groupIndex != 0) incoming.groupIndex else prev.groupIndex,
                groupCount = if (incoming.groupCount > 0) incoming.groupCount else prev.groupCount,
            )
        } else {
            incoming
        }
        // Comment and view counts never go down across copies: prev views 40 and incoming 35 gives
        // 40.
        return merged.copy(
            commentCount = maxOf(prev.commentCount, incoming.commentCount),
            views = maxOf(prev.views, incoming.views),
        )
    }

    /** The room link of a message, or "" when it has none. */
    fun roomLinkUrl(msg: ChatMessageDto): String {
        // An explicit linkUrl is checked first, then the first URL found in the text.
        if (isRoomShortLink(msg.linkUrl)) return msg.linkUrl
        val url = firstUrl(msg.text).orEmpty()
        return if (isRoomShortLink(url)) url else ""
    }

    /** True when the URL points at a chat room, by a `chatroom=` query parameter or by its path. */
    fun isRoomShortLink(url: String): Boolean {
        // A string that java.net.URI rejects is not a room link.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        // A query parameter beginning with "chatroom=" is enough, whatever the path is.
        if (uri.rawQuery.orEmpty().split(*charArrayOf()).any { it.startsWith("chatroom=") }) return true
        val path = uri.rawPath.orEmpty().trimEnd(*charArrayOf())
        // With no query match, the answer rests on the path alone, and a blank path is never a
        // room link.
        if (path.isBlank()) return false
        return Regex("").matches(path) ||
            Regex("").matches(path) ||
            Regex("").matches(path) ||
            Regex("").matches(path)
    }

    /**
     * Unlike isRoomShortLink, this checks the decoded path and ignores the query. An unparseable
     * URL gives a blank path and so returns false.
     */
    fun isPrivateInviteUrl(url: String): Boolean {
        val path = runCatching { URI(url).path.orEmpty() }.getOrDefault("")
            .trimEnd(*charArrayOf())
        if (path.isBlank()) return false
        return Regex("").matches(path) || Regex("").matches(path)
    }

    /**
     * Builds the JSON that fromPayloadJson reads back. Forward fields are written only when
     * non-blank. Reply fields are written only when the reply id is non-blank, with the body cut
     * to 200 characters.
     */
    fun textPayload(text: String, reply: ReplyRef? = null, forward: ForwardRef? = null): String = JSONObject()
        .put("kind", "text")
        .put("text", text)
        .apply {
            if (forward != null) {
                if (forward.jid.isNotBlank()) put("forwardFromJid", forward.jid)
                if (forward.name.isNotBlank()) put("forwardFromName", forward.name)
            }
            if (reply?.id?.isNotBlank() == true) {
                put("", reply.id)
                if (reply.jid.isNotBlank()) put("", reply.jid)
                if (reply.name.isNotBlank()) put("replyToName", reply.name)
                if (reply.body.isNotBlank()) put("replyToBody", reply.body.take(200))
            }
        }.toString()

    /**
     * Audio prefers title over file name. Any kind not listed uses the caption, else the text,
     * trimmed.
     */
    fun replyPreview(msg: ChatMessageDto): String = when (msg.mediaKind) {
        "image" -> msg.fileName.ifBlank { "" }
        "file" -> msg.fileName.ifBlank { "" }
        "voice" -> ""
        "video" -> msg.fileName.ifBlank { "" }
        "audio" -> msg.title.ifBlank { msg.fileName }.ifBlank { "" }
        else -> msg.caption.ifBlank { msg.text }.trim().ifBlank { "" }
    }

    /**
     * The "media" key may hold a nested object or a JSON string. An empty object, a string not
     * starting with "{", or an unparseable string all give null.
     */
    fun mediaObject(o: JSONObject): JSONObject? = when (val m = o.opt("media")) {
        is JSONObject -> m.takeIf { it.length() > 0 }
        is String -> m.trim().takeIf { it.startsWith("{") }?.let { runCatching { JSONObject(it) }.getOrNull() }
        else -> null
    }

    /** First URL in free text that looks like an http(s) link, with trailing punctuation trimmed. */
    fun firstUrl(text: String): String? {
        // Starts from the first UrlRe match in the text, or returns null when there is none.
        val m = UrlRe.find(text) ?: return null
        var s = m.value
        // Trailing matches are stripped pass by pass until nothing changes. A pass that would
        // leave fewer than 8 characters is discarded and the previous value kept.
        while (TrailPunct.containsMatchIn(s)) {
            val trimmed = TrailPunct.replace(s, "")
            if (trimmed == s || trimmed.length < 8) break
            s = trimmed
        }
        return s.takeIf { it.startsWith("http://") || it.startsWith("https://") }
    }

    private val UrlRe = Regex("", RegexOption.IGNORE_CASE)
    private val TrailPunct = Regex("")

    /**
     * Any explicit kind other than "text" is returned lowercased as given, including "link".
     * Without a fileId the result is always "text"; otherwise the mime type is tried before the
     * extension. Example: kind blank, mime "video/mp4", fileId set gives "video".
     */
    fun inferMediaKind(kind: String, mime: String, name: String, fileId: String): String {
        val explicit = kind.trim().lowercase()
        if (explicit.isNotBlank() && explicit != "text") return explicit
        if (fileId.isBlank()) return "text"
        val mimeType = mime.lowercase()
        val ext = name.substringAfterLast('.', "").lowercase()
        return when {
            // SVG images skip this mime rule and are decided by the extension rules below.
            mimeType.startsWith("image/") && ext != "svg" -> "image"
            mimeType.startsWith("video/") -> "video"
            mimeType.startsWith("audio/") -> "audio"
            ext in setOf("jpg", "jpeg", "png", "gif", "", "heic") -> "image"
            ext in setOf("", "", "", "") -> "video"
            ext in setOf("", "", "", "", "", "") -> "audio"
            else -> "file"
        }
    }

    fun fromChannelMedia(media: JSONObject?, body: String, base: ChatMessageDto): ChatMessageDto {
        // A null or empty media object makes the message plain text with the given body.
        if (media == null || media.length() == 0) return base.copy(text = body, mediaKind = "text")
        // Both the kind and the fields below accept two key spellings, with fileId/objectId and
        // fileName/name.
        val kind = inferMediaKind(
            media.optString("mediaKind").ifBlank { media.optString("kind") },
            media.optString("mime"),
            media.optString("fileName").ifBlank { media.optString("name") },
            media.optString("fileId").ifBlank { media.optString("objectId") },
        )
        // The text falls back from body to caption to title. Link fields are filled only for an
        // explicit "link" kind, since inferMediaKind never derives "link" itself. linkUrl is read
        // only from "url".
        return base.copy(
            text = body.ifBlank { media.optString("caption") }.ifBlank { media.optString("title") },
            mediaKind = kind,
            fileId = media.optString("fileId").ifBlank { media.optString("objectId") },
            fileName = media.optString("fileName").ifBlank { media.optString("name") },
            mime = media.optString("mime"),
            thumbObjectId = media.optString("thumbObjectId"),
            size = media.optLong("size"),
            durationMs = media.optLong("durationMs"),
            width = media.optInt("width"),
            height = media.optInt("height"),
            waveform = waveformOf(media),
            groupId = media.optString("groupId"),
            groupIndex = media.optInt("groupIndex"),
            groupCount = media.optInt("groupCount"),
            caption = media.optString("caption"),
            title = media.optString("title"),
            artist = media.optString("artist"),
            linkKind = media.optString("linkKind").ifBlank { if (kind == "link") "web" else "" },
            linkUrl = media.optString("url"),
            linkAbout = if (kind == "link") media.optString("about") else "",
            linkAvatar = if (kind == "link") media.optString("avatar") else "",
            linkSiteName = if (kind == "link") media.optString("siteName") else "",
            linkChannelId = if (kind == "link") media.optString("channelId") else "",
            linkGroupId = if (kind == "link") media.optString("groupId") else "",
            linkInviteToken = if (kind == "link") media.optString("inviteToken") else "",
            linkSubscriberCount = if (kind == "link") media.optInt("subscriberCount") else 0,
            linkMemberCount = if (kind == "link") media.optInt("memberCount") else 0,
            linkIsPublic = if (kind == "link") publicFlag(media) else null,
        )
    }

    // ── Link-preview extras ──────────────────────────────────────────────────

    fun linkMetaJson(msg: ChatMessageDto): String {
        // Returns "" when no link extra is set, so callers can store nothing for plain messages.
        val hasMeta = msg.linkAbout.isNotBlank() || msg.linkAvatar.isNotBlank() ||
            msg.linkSiteName.isNotBlank() || msg.linkChannelId.isNotBlank() ||
            msg.linkGroupId.isNotBlank() || msg.linkInviteToken.isNotBlank() ||
            msg.linkSubscriberCount > 0 || msg.linkMemberCount > 0 || msg.linkIsPublic != null
        if (!hasMeta) return ""
        // Uses short keys (token, subscribers, members, public), the same ones applyLinkMeta reads
        // back.
        return JSONObject().apply {
            if (msg.linkAbout.isNotBlank()) put("about", msg.linkAbout)
            if (msg.linkAvatar.isNotBlank()) put("avatar", msg.linkAvatar)
            if (msg.linkSiteName.isNotBlank()) put("siteName", msg.linkSiteName)
            if (msg.linkChannelId.isNotBlank()) put("channelId", msg.linkChannelId)
            if (msg.linkGroupId.isNotBlank()) put("groupId", msg.linkGroupId)
            if (msg.linkInviteToken.isNotBlank()) put("token", msg.linkInviteToken)
            if (msg.linkSubscriberCount > 0) put("subscribers", msg.linkSubscriberCount)
            if (msg.linkMemberCount > 0) put("members", msg.linkMemberCount)
            if (msg.linkIsPublic != null) put("public", msg.linkIsPublic)
        }.toString()
    }

    fun applyLinkMeta(msg: ChatMessageDto, raw: String): ChatMessageDto {
        // A blank or invalid string leaves msg unchanged. Otherwise all nine link extras are
        // overwritten, and absent keys become "", 0 or null.
        if (raw.isBlank()) return msg
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return msg
        return msg.copy(
            linkAbout = o.optString("about"),
            linkAvatar = o.optString("avatar"),
            linkSiteName = o.optString("siteName"),
            linkChannelId = o.optString("channelId"),
            linkGroupId = o.optString("groupId"),
            linkInviteToken = o.optString("token"),
            linkSubscriberCount = o.optInt("subscribers"),
            linkMemberCount = o.optInt("members"),
            linkIsPublic = publicFlag(o),
        )
    }

    /**
     * "isPublic" takes precedence over "public", and a missing key gives null.
     */
    private fun publicFlag(o: JSONObject): Boolean? {
        val key = when {
            o.has("isPublic") -> "isPublic"
            o.has("public") -> "public"
            else -> return null
        }
        // Numbers count as true when non-zero, strings only when "1" or "true" in any case, so
        // "yes" gives false. A JSON null or any other type gives null.
        return when (val v = o.opt(key)) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> v == "1" || v.equals("true", true)
            else -> null
        }
    }

    /**
     * Notices and calls show their text verbatim. Video prefers the caption over the duration, and
     * link prefers the text over the URL.
     */
    fun previewText(msg: ChatMessageDto): String = when {
        msg.isNotice || msg.isCall -> msg.text
        msg.mediaKind == "image" -> if (msg.caption.isNotBlank()) "${msg.caption}" else ""
        msg.mediaKind == "file" -> msg.fileName.ifBlank { "" }
        msg.mediaKind == "video" -> {
            val d = formatDuration(msg.durationMs)
            if (msg.caption.isNotBlank()) "${msg.caption}" else if (d.isNotBlank()) "$d)" else ""
        }
        msg.mediaKind == "audio" -> msg.title.ifBlank { msg.fileName }.ifBlank { "" }
        msg.mediaKind == "voice" -> {
            val d = formatDuration(msg.durationMs)
            if (d.isNotBlank()) "$d)" else ""
        }
        msg.mediaKind == "link" -> msg.text.ifBlank { msg.linkUrl }.ifBlank { "" }
        else -> msg.text
    }

    fun formatDuration(ms: Long): String {
        if (ms <= 0) return ""
        // Rounds to the nearest second: 1499 ms gives 1 and 1500 ms gives 2. 125400 ms gives 125
        // s, passed as 2 minutes and 5 seconds.
        val total = ((ms + 500) / 1000).toInt()
        return String.format("", total / 60, total % 60)
    }

    /**
     * Zero or negative sizes give "". Below 1024 the raw byte count is shown, below 1 MiB the
     * value is divided by 1024 (1536 gives 1.5), and above that it is divided by 1048576.
     */
    fun formatSize(bytes: Long): String {
        if (bytes <= 0) return ""
        return when {
            bytes < 1024 -> "$bytes"
            bytes < 1024 * 1024 -> String.format("", bytes / 1024.0)
            else -> String.format("", bytes / (1024.0 * 1024.0))
        }
    }

    /**
     * A string waveform is kept as is, and an array becomes comma-joined integers, with
     * non-numeric entries read as 0 by optInt. A missing key gives "".
     */
    private fun waveformOf(o: JSONObject): String = when (val value = o.opt("waveform")) {
        null -> ""
        is String -> value
        is JSONArray -> (0 until value.length()).joinToString(",") { value.optInt(it).toString() }
        else -> value.toString()
    }

    fun clock(iso: String, zone: ZoneId = ZoneId.systemDefault()): String {
        // A timestamp with an offset is converted to the given zone before hour and minute are
        // taken.
        val time = runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(zone) }.getOrNull()
        if (time != null) return "".format(time.hour, time.minute)
        // Text without an offset fails the parse. If it has 'T' at index 10, characters 11 to 15
        // are taken unconverted; otherwise the last five characters are used.
        return if (iso.length >= 16 && iso[10] == 'T') iso.substring(11, 16) else iso.takeLast(5)
    }

    // ── Link cards ───────────────────────────────────────────────────────────

    data class LinkCard(
        val kind: String,
        val url: String,
        val title: String = "",
        val about: String = "",
        val siteName: String = "",
        val avatar: String = "",
        val channelId: String = "",
        val groupId: String = "",
        val inviteToken: String = "",
        val subscriberCount: Int = 0,
        val memberCount: Int = 0,
        val isPublic: Boolean? = null,
    ) {
        /**
         * Overwrites every link field of base, including with blanks, and sets mediaKind to
         * "link". A blank kind becomes "web", and base's text is left as it was.
         */
        fun applyTo(base: ChatMessageDto): ChatMessageDto = base.copy(
            mediaKind = "link",
            title = title,
            linkKind = kind.ifBlank { "web" },
            linkUrl = url,
            linkAbout = about,
            linkAvatar = avatar,
            linkSiteName = siteName,
            linkChannelId = channelId,
            linkGroupId = groupId,
            linkInviteToken = inviteToken,
            linkSubscriberCount = subscriberCount,
            linkMemberCount = memberCount,
            linkIsPublic = isPublic,
        )

        fun wireAttrs(): Map<String, String> {
            // linkedMapOf keeps insertion order, so kind and url always come first. Optional
            // attributes use the same short keys as linkMetaJson.
            val attrs = linkedMapOf("kind" to kind.ifBlank { "web" }, "url" to url)
            if (title.isNotBlank()) attrs["title"] = title
            if (about.isNotBlank()) attrs["about"] = about
            if (siteName.isNotBlank()) attrs["siteName"] = siteName
            if (avatar.isNotBlank()) attrs["avatar"] = avatar
            if (channelId.isNotBlank()) attrs["channelId"] = channelId
            if (groupId.isNotBlank()) attrs["groupId"] = groupId
            if (inviteToken.isNotBlank()) attrs["token"] = inviteToken
            if (subscriberCount > 0) attrs["subscribers"] = subscriberCount.toString()
            if (memberCount > 0) attrs["members"] = memberCount.toString()
            // The public flag is written as "1" or "0", which publicFlag reads through its String
            // branch.
            isPublic?.let { attrs["public"] = if (it) "1" else "0" }
            return attrs
        }

        /**
         * Uses the long keys that fromPayloadJson reads (inviteToken, subscriberCount,
         * memberCount, isPublic). text is always written, even when blank.
         */
        fun payloadJson(text: String, reply: ReplyRef? = null, forward: ForwardRef? = null): String = JSONObject()
            .put("kind", "link")
            .put("linkKind", kind.ifBlank { "web" })
            .put("url", url)
            .put("text", text)
            .apply {
                if (title.isNotBlank()) put("title", title)
                if (about.isNotBlank()) put("about", about)
                if (siteName.isNotBlank()) put("siteName", siteName)
                if (avatar.isNotBlank()) put("avatar", avatar)
                if (channelId.isNotBlank()) put("channelId", channelId)
                if (groupId.isNotBlank()) put("groupId", groupId)
                if (inviteToken.isNotBlank()) put("inviteToken", inviteToken)
                if (subscriberCount > 0) put("subscriberCount", subscriberCount)
                if (memberCount > 0) put("memberCount", memberCount)
                isPublic?.let { put("isPublic", it) }
                if (forward != null) {
                    if (forward.jid.isNotBlank()) put("forwardFromJid", forward.jid)
                    if (forward.name.isNotBlank()) put("forwardFromName", forward.name)
                }
                if (reply?.id?.isNotBlank() == true) {
                    put("", reply.id)
                    if (reply.jid.isNotBlank()) put("", reply.jid)
                    if (reply.name.isNotBlank()) put("replyToName", reply.name)
                    if (reply.body.isNotBlank()) put("replyToBody", reply.body.take(200))
                }
            }.toString()

        /**
         * Produces the media shape that fromChannelMedia reads, and the explicit mediaKind "link"
         * passes straight through inferMediaKind. No invite token is written, so a card read back
         * this way has a blank linkInviteToken.
         */
        fun mediaJson(): JSONObject = JSONObject()
            .put("mediaKind", "link")
            .put("linkKind", kind.ifBlank { "web" })
            .put("url", url)
            .apply {
                if (title.isNotBlank()) put("title", title)
                if (about.isNotBlank()) put("about", about)
                if (siteName.isNotBlank()) put("siteName", siteName)
                if (avatar.isNotBlank()) put("avatar", avatar)
                if (channelId.isNotBlank()) put("channelId", channelId)
                if (groupId.isNotBlank()) put("groupId", groupId)
                if (subscriberCount > 0) put("subscriberCount", subscriberCount)
                if (memberCount > 0) put("memberCount", memberCount)
                isPublic?.let { put("isPublic", it) }
            }
    }
}
