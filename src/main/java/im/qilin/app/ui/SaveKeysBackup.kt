/*
 * Runs the write off the main thread, turns any failure into one boolean, and then clears the busy
 * marker and tells the user the result.
 */
package im.qilin.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the encrypted backup to the file the user picked, encoded as UTF-8.
 */
suspend fun saveKeysBackup(
    context: Context, uri: Uri, json: String, busy: MutableState<String?>,
) {
    val ok = withContext(Dispatchers.IO) {
        // A null output stream or any exception while writing gives false instead of being thrown
        // to the caller.
        runCatching {
            (context.contentResolver.openOutputStream(uri) ?: error("no stream")).use {
                it.write(json.toByteArray(Charsets.UTF_8))
            }
        }.isSuccess
    }
    busy.value = null
    showToast(context, if (ok) "已下载加密备份" else "备份没有导出，请稍后重试")
}
