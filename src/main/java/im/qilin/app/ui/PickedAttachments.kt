/*
 * Converts picked URIs into PendingAttach entries in input order. Any URI for which pendingFromUri
 * returns null is dropped, so the result can be shorter than the input or empty.
 */
package im.qilin.app.ui

import android.content.Context
import android.net.Uri

/**
 * 将多张 uri 转成 pending；无法识别的 uri 被跳过。
 */
internal suspend fun pickedAttachments(
    uris: List<Uri>,
    context: Context,
    mode: String,
): List<PendingAttach> = ArrayList<PendingAttach>().also { results ->
    for (uri in uris) {
        pendingFromUri(context, uri, mode)?.let { results.add(it) }
    }
}
