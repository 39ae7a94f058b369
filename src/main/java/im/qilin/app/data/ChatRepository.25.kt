package im.qilin.app.data

import im.qilin.app.data.local.LocalStore
import java.time.Instant
import org.json.JSONObject

class ChatRepository(
    private val store: SessionStore,
    private val runtime: SessionRuntime?,
    private val local: LocalStore? = null,
) {

    /** Loads older messages created before [beforeIso]. */
    suspend fun loadOlder(dialogId: String, beforeIso: String, kind: String): List<ChatMessageDto> {
        if (kind == "system" || dialogId == "system") return emptyList()
        val selfJid = store.session?.jid ?: return emptyList()
        // 1) Local history.
        val localOlder =
            local?.loadMessagesBefore(selfJid, dialogId, beforeIso, 40).orEmpty()
        // Any local page wins, even if the chatroom filter then empties it; the archive is not
        // queried in that case.
        if (localOlder.isNotEmpty()) {
            return if (kind == "chatroom") {
                localOlder.filter { ChatroomWire.isRecentHistory(it.createdAt) }
            } else {
                localOlder
            }
        }
        // 2) MAM fallback for the active chatroom only.
        if (kind != "chatroom") return emptyList()
        if (runtime?.activeChatroom != dialogId) return emptyList()
        // A beforeIso that fails to parse yields no history rather than an exception.
        val beforeInstant = runCatching { Instant.parse(beforeIso) }.getOrNull()
            ?: return emptyList()
        val policy = local?.autoDeletePolicy(selfJid, dialogId)
        val folded = loadMamHistory(dialogId, kind, dialogId, beforeInstant)
        val mapped = folded.messages.filter { dto ->
            dto.createdAt >= policy?.clearedAt.orEmpty() && dto.createdAt < beforeIso
        }
        local?.replaceMessages(selfJid, dialogId, mapped)
        folded.deletedIds.forEach { local?.markDeleted(selfJid, it) }
        return mapped
    }

    /** Reads a JSON field as a trimmed id, treating blank, "null" and "0" as empty. */
    private fun JSONObject.jsonId(key: String): String {
        if (!has(key) || isNull(key)) return ""
        // Numbers go through toLong, so 42.0 and 42.9 both become "42".
        val s = when (val v = opt(key)) {
            is Number -> v.toLong().toString()
            else -> v?.toString()
        }.orEmpty().trim()
        return if (s.isBlank() || s == "null" || s == "0") "" else s
    }

    /** Maps a message to a [SideMedia] entry when it matches [tab], else null. */
    private fun ChatMessageDto.asSide(tab: String): SideMedia? {
        if (deleted) return null
        // A blank kind counts as "text", which no tab accepts.
        val kind = mediaKind.ifBlank { "text" }
        val match = when (tab) {
            "media" -> kind == "image" || kind == "video"
            "files" -> kind == "file"
            "music" -> kind == "audio"
            "links" -> kind == "link"
            else -> false
        }
        if (!match) return null
        if (tab == "links") {
            val url = linkUrl.ifBlank { text.trim() }
            // "http" also covers "https"; other schemes are dropped.
            if (!url.startsWith("http")) return null
            return SideMedia(
                id = id.ifBlank { url },
                kind = "link",
                name = url,
                title = title.ifBlank { text }.take(80),
                createdAt = createdAt,
                link = url,
                replaceId = id,
            )
        }
        // Without a fileId, media cannot be listed.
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
            createdAt = createdAt,
            replaceId = id,
        )
    }

    data class AutoDeletePolicy(
        val hours: Int = 0,
        val clearedAt: String = "",
    )
}
