/*
 * Exports the OMEMO backup after trimming surrounding whitespace from the entered password.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState

import im.qilin.app.crypto.OmemoService

internal suspend fun keysBackupExportJson(omemo: OmemoService, password: MutableState<String>): String {
    return omemo.exportBackup(password.value.trim())
}
