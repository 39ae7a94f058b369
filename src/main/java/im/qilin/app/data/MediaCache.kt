package im.qilin.app.data

import android.content.Context
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Local plaintext-file cache for downloaded media: fetch once, then serve from disk.
 *
 * Each object is fetched over the authenticated bytes endpoint
 * (`GET /v1/storage/objects/:id/bytes`) and stored in plaintext, keyed by the sanitized
 * object id, under `filesDir/media-cache/`.
 *
 * There is no automatic trimming or expiry: every file stays until [clear] runs or the
 * user wipes app data.
 */
class MediaCache(
    context: Context,
) {
    private val root = File(context.applicationContext.filesDir, "media-cache").apply { mkdirs() }
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // Per-object locks so two bubbles that need the same file don't both download it,
    // while DIFFERENT objects download concurrently.
    private val locks = ConcurrentHashMap<String, Any>()

    fun fileFor(objectId: String): File? {
        if (objectId.isBlank()) return null
        val f = File(root, safeName(objectId))
        // A zero-length file counts as absent, so an empty entry is downloaded again rather than
        // served.
        if (!f.isFile || f.length() <= 0L) return null
        return f
    }

    /**
     * Store locally-known bytes under [objectId] without any network, overwriting any
     * existing entry. Blank ids and empty byte arrays are ignored.
     */
    fun put(objectId: String, bytes: ByteArray) {
        if (objectId.isBlank() || bytes.isEmpty()) return
        val f = File(root, safeName(objectId))
        f.writeBytes(bytes)
        MediaCacheSignals.bump()
    }

    /**
     * Fetch `objectId` into the cache if not already present, reporting byte-accurate
     * progress: the download streams to a sibling `.part` file that is moved into place
     * on completion, so an interrupted/aborted download never leaves a partial entry.
     * [onProgress] receives 0f..1f while Content-Length is known and -1f for an
     * indeterminate download; it is called on the thread running this fetch (hop to the
     * main thread before touching UI state). [isCancelled] is polled per chunk (return
     * true to abort).
     */
    fun fetch(
        apiBase: String,
        token: String?,
        objectId: String,
        onProgress: (Float) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): MediaFetch {
        if (objectId.isBlank()) return MediaFetch.Failed
        // getOrPut on a ConcurrentMap is atomic, so all concurrent callers for one id synchronize
        // on the same object.
        val lock = locks.getOrPut(objectId) { Any() }
        return synchronized(lock) {
            // Checked inside the lock, so a caller that waited here gets the file the previous
            // holder just wrote instead of downloading it again.
            fileFor(objectId)?.let { return MediaFetch.Ready(it) }
            // The token is checked only after the cache lookup, so cached files are still served
            // without one.
            if (token.isNullOrBlank()) return MediaFetch.Failed
            if (isCancelled()) return MediaFetch.Cancelled
            val url = bytesUrl(apiBase, objectId)
            val call = http.newCall(
                Request.Builder().url(url).header("Authorization", "Bearer $token").get().build(),
            )
            val part = File(root, safeName(objectId) + ".part")
            try {
                call.execute().use { resp ->
                    when {
                        resp.code == 404 || resp.code == 410 -> MediaFetch.Missing
                        !resp.isSuccessful -> MediaFetch.Failed
                        else -> {
                            val body = resp.body ?: return MediaFetch.Failed
                            onProgress(0f)
                            val total = body.contentLength() // -1 if the server chunks
                            // Covers both unknown (-1) and zero length; progress is then reported
                            // as indeterminate once, and the loop sends no fractions.
                            if (total <= 0) onProgress(-1f)
                            var written = 0L
                            var cancelled = false
                            body.byteStream().use { input ->
                                part.outputStream().use { out ->
                                    val buf = ByteArray(16384)
                                    while (true) {
                                        if (isCancelled()) {
                                            cancelled = true
                                            // Aborts the underlying connection instead of only
                                            // stopping reads.
                                            call.cancel()
                                            break
                                        }
                                        val n = input.read(buf)
                                        if (n < 0) break
                                        out.write(buf, 0, n)
                                        written += n
                                        if (total > 0) {
                                            // For example, 8192 of 32768 bytes gives 0.25;
                                            // coerceIn keeps a body longer than announced from
                                            // reporting above 1.
                                            onProgress((written.toFloat() / total).coerceIn(0f, 1f))
                                        }
                                    }
                                }
                            }
                            if (cancelled) {
                                MediaFetch.Cancelled
                            } else if (!part.isFile || part.length() <= 0L) {
                                MediaFetch.Failed
                            } else {
                                // Complete: move into place, copying if the rename fails.
                                val dest = File(root, safeName(objectId))
                                // Cleared first because File.renameTo can fail when the target
                                // exists on some platforms.
                                if (dest.exists()) dest.delete()
                                if (!part.renameTo(dest)) {
                                    part.copyTo(dest, overwrite = true)
                                    part.delete()
                                }
                                MediaCacheSignals.bump()
                                MediaFetch.Ready(dest)
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // A read that throws because of the cancel is reported as Cancelled, not Failed.
                if (isCancelled()) MediaFetch.Cancelled else MediaFetch.Failed
            } finally {
                // A successful rename or copy leaves no .part, so this only removes leftovers of
                // unfinished downloads.
                if (part.exists() && fileFor(objectId) == null) part.delete() // never keep a partial
            }
        }
    }

    /**
     * Return the local file for `objectId`, downloading it first if it isn't cached
     * (wrapper over [fetch]).
     * Returns null on any failure (no token, non-2xx, network/IO error).
     */
    fun ensureCached(apiBase: String, token: String?, objectId: String): File? =
        (fetch(apiBase, token, objectId) as? MediaFetch.Ready)?.file

    /**
     * Encoding keeps characters like '/' in the id from adding path segments.
     */
    fun bytesUrl(apiBase: String, objectId: String): String =
        ApiClient.join(apiBase, "/v1/storage/objects/${URLEncoder.encode(objectId, "UTF-8")}/bytes")

    /** Approximate cache footprint in bytes. */
    fun totalBytes(): Long = root.listFiles()?.sumOf { if (it.isFile) it.length() else 0L } ?: 0L

    /**
     * Delete every cached file and return how many were removed. There is NO automatic
     * trimming — the cache grows until this runs or app data is wiped.
     */
    fun clear(): Int {
        // listFiles returns null if the directory is missing or unreadable; that counts as nothing
        // removed.
        val files = root.listFiles() ?: return 0
        var n = 0
        for (f in files) {
            if (f.isFile && f.delete()) n++
        }
        return n
    }

    /**
     * For example, "a/b:c" maps to "a_b_c".
     */
    companion object {
        /** Never trust an id as a path: anything outside [A-Za-z0-9._-] becomes '_'. */
        private fun safeName(objectId: String): String = objectId.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }
}
