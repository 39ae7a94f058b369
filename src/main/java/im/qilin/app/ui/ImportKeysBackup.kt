package im.qilin.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import im.qilin.app.crypto.OmemoService

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jivesoftware.smack.XMPPConnection

/**
 * Restores the keys from a backup file picked by the user, using the entered backup
 * password, and reports the outcome with a toast.
 */
suspend fun importKeysBackup(
    context: Context, uri: Uri, omemo: OmemoService,
    connection: () -> XMPPConnection?,
    password: MutableState<String>, busy: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) {
        // Any failure, whether a missing stream, a wrong password or an unreadable file, is caught
        // here and gets the same failure toast.
        runCatching {
            val body = (context.contentResolver.openInputStream(uri) ?: error("empty")).use {
                it.readBytes().toString(Charsets.UTF_8)
            }
            // Whitespace around the entered password is ignored.
            omemo.importBackup(body, password.value.trim(), connection())
        }
    }
    // Busy is cleared on success and on failure alike.
    busy.value = null
    showToast(
        context,
        if (result.isSuccess) "密钥已从备份恢复"
        else "备份口令不对，或文件不是麒麟备份",
    )
}
