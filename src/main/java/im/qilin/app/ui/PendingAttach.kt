/*
 * Carries one attachment's key, URI, file name, MIME type, byte size and kind.
 */
package im.qilin.app.ui

data class PendingAttach(
    val key: String,
    val uri: String,
    val name: String,
    val mime: String,
    val size: Long,
    val kind: String,
)
