/*
 * Saves the object's cached file to public downloads; returns false when no cached file is
 * obtained.
 */
package im.qilin.app.ui

import android.content.Context

internal suspend fun ChatViewModel.downloadFileOk(
    objectId: String,
    app: Context,
    name: String,
    mime: String,
): Boolean {
    val f = chat.ensureMediaCached(objectId) ?: return false
    return saveToPublicDownloads(app, f, name, mime)
}
