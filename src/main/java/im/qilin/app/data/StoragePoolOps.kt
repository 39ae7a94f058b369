/*
 * Builds the REST paths for the paid pool listing and deletes, and parses listing pages into
 * PaidFilePage. It also holds small rules on pool dialogs: which dialogs upload to a pool chat,
 * which block voice messages, when a saved file can be purged and what name a file is saved under.
 * Nothing here keeps state; each function works only on its arguments.
 */
package im.qilin.app.data

import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Rules and REST paths of the storage pools: the paid pool (browsed by kind and date), the
 * "saved" box and channel media, which are uploaded to a pool chat instead of going over XMPP.
 */
object StoragePoolOps {
    /** Pool of the paid file browser; the default of [deletePath]. */
    const val PAID = "paid"

    /** Pool chat id of the "saved" box. */
    const val SAVED = "saved"

    /**
     * File name to save [file] under: its own name, or else its id with an extension taken from
     * the mime subtype ("image/png" gives "<id>.png"). Slashes are replaced so the name stays one
     * path segment.
     */
    fun displayName(file: PaidFile): String {
        val own = file.name.trim()
        if (own.isNotBlank()) return own.replace('/', '_')
        // "image/svg+xml" gives "svg" and "text/plain; charset=utf-8" gives "plain".
        // "application/octet-stream" gives "octet-stream", which fails the letters-or-digits check
        // below, so the bare id is used.
        val ext = file.mime.substringAfter('/', "").substringBefore(';').substringBefore('+').trim()
        // A blank id falls back to "file".
        val base = file.id.ifBlank { "file" }.replace('/', '_')
        return if (ext.isNotBlank() && ext.all { it.isLetterOrDigit() }) "$base.$ext" else base
    }

    /**
     * Pool chat id that media of this dialog is uploaded to, or null for dialogs whose media goes
     * over XMPP. The "saved" box uploads to [SAVED]; a channel uploads to its own id (blank when
     * the id is blank).
     */
    fun uploadChatId(kind: String, dialogId: String): String? = when {
        // The saved check comes first, so a dialog whose id is "saved" uploads to SAVED even when
        // its kind is "channel".
        kind == "saved" || dialogId == SAVED -> SAVED
        kind == "channel" -> dialogId
        else -> null
    }

    /** Voice messages cannot be stored in a pool dialog (saved box or channel). */
    fun voiceBlocked(kind: String, dialogId: String): Boolean = uploadChatId(kind, dialogId) != null

    /**
     * Page of the paid pool listing. A blank kind or "all" lists every kind; a year, month or day
     * of 0 or less leaves that date part open.
     */
    fun listPath(kind: String, year: Int, month: Int, day: Int, offset: Int): String {
        // For example, kind "all", year 0, month 3, day 0 and offset 40 give
        // "/v1/storage/objects?pool=paid&month=3&offset=40".
        val q = StringBuilder("/v1/storage/objects?pool=").append(PAID)
        if (kind.isNotBlank() && kind != "all") q.append("&kind=").append(enc(kind))
        if (year > 0) q.append("&year=").append(year)
        if (month > 0) q.append("&month=").append(month)
        if (day > 0) q.append("&day=").append(day)
        // The offset is always present; a negative offset is sent as 0.
        q.append("&offset=").append(offset.coerceAtLeast(0))
        return q.toString()
    }

    /**
     * Parses a listing page: files from "files" (or the "objects" array, thumbnails skipped),
     * the years that hold files, hasMore, and the pool usage read by [AccountParsers.parseStorage]
     * from a "storage" object or from the body itself. A malformed body gives an empty page.
     */
    fun parsePage(body: String): PaidFilePage {
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return PaidFilePage()
        // "files" is used when present, even if "objects" is also there.
        val arr = o.optJSONArray("files") ?: o.optJSONArray("objects")
        val files = ArrayList<PaidFile>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val f = arr.optJSONObject(i) ?: continue
                val id = f.optString("id")
                if (id.isBlank()) continue
                // A missing role counts as "full"; any other role, such as a thumbnail entry, is
                // skipped.
                val role = f.optString("role").ifBlank { "full" }
                if (role != "full") continue
                val mime = f.optString("mime")
                files.add(
                    PaidFile(
                        id = id,
                        kind = f.optString("kind").ifBlank { kindOf(mime) },
                        size = f.optLong("size", 0L).coerceAtLeast(0),
                        mime = mime,
                        name = f.optString("name"),
                        createdAt = f.optString("createdAt"),
                        thumbObjectId = f.optString("thumbObjectId"),
                        durationMs = f.optLong("durationMs", 0L).coerceAtLeast(0),
                    ),
                )
            }
        }
        val years = ArrayList<Int>()
        o.optJSONArray("years")?.let { ys ->
            for (i in 0 until ys.length()) {
                val y = ys.optInt(i, 0)
                // Zero, negative and non-numeric years are dropped, since optInt falls back to 0.
                if (y > 0) years.add(y)
            }
        }
        // Usage is read from a nested "storage" object if there is one, otherwise from the whole
        // body.
        val storage = AccountParsers.parseStorage(o.optJSONObject("storage")?.toString() ?: body)
        return PaidFilePage(files, years, o.optBoolean("hasMore", false), storage)
    }

    /** Delete path of one stored object in [pool]. */
    fun deletePath(id: String, pool: String = PAID): String =
        "/v1/storage/objects/" + enc(id) + "?pool=" + enc(pool)

    /**
     * A deleted saved message frees its server file only when it had a file and no other live
     * message ([alive] counts the others) still refers to it.
     */
    fun savedShouldPurge(fileId: String, alive: Int): Boolean = fileId.isNotBlank() && alive <= 0

    private fun kindOf(mime: String): String = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> "file"
    }

    /**
     * Form-style URL encoding, so a space in an id or kind becomes "+".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, StandardCharsets.UTF_8.name())
}
