package im.qilin.app.data

import java.io.File

/**
 * Outcome of a media-cache fetch.
 * - [Ready]: the file in the local cache.
 * - [Missing]: the object is gone on the server (404/410).
 * - [Cancelled]: the download was aborted via the caller's cancel signal — the partial
 *   file was discarded.
 * - [Failed]: any other problem (blank id, no token, non-2xx, empty body, network/IO
 *   error) — caller may retry.
 */
sealed class MediaFetch {
    /**
     * Equality compares the file, so two Ready results for one cache path are equal.
     */
    data class Ready(
        val file: File,
    ) : MediaFetch()

    data object Missing : MediaFetch()

    data object Cancelled : MediaFetch()

    data object Failed : MediaFetch()
}
