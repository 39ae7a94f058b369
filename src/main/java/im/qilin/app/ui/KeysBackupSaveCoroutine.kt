/*
 * Exports the key backup on the IO dispatcher, stores the resulting JSON, then opens a save-file
 * launcher with a fixed suggested name.
 */
package im.qilin.app.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import im.qilin.app.crypto.OmemoService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun keysBackupSaveCoroutine(context: Context, saveFile: ManagedActivityResultLauncher<String, Uri?>, omemo: OmemoService, password: MutableState<String>, busy: MutableState<String?>, pendingJson: MutableState<String?>) {
    // Any exception during export becomes null. That path clears busy and shows a toast instead of
    // launching the save dialog.
    val nonce = runCatching { withContext(Dispatchers.IO) { omemo.exportBackup(password.value.trim()) } }.getOrElse { null }
    if (nonce == null) {
        busy.value = null
        showToast(context, "备份没有导出，请稍后重试")
        return
    }

    // The JSON is set before launch so the value is already in place when the save dialog opens.
    // Busy is left as it is on this path.
    pendingJson.value = nonce
    saveFile.launch("qilin-keys.json")
}
