/*
 * Draws the export half of the key-backup screen: a masked passphrase field, an explanatory hint,
 * and a pill button that starts an encrypted export. Clicking while idle with a non-blank
 * passphrase marks busyState as "download". It then runs keysBackupSaveCoroutine on the supplied
 * scope, passing the context, save launcher, OMEMO service and the three states. The button's
 * spinner and enabled look are derived from that same busyState value.
 */
package im.qilin.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.crypto.OmemoService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.KeysBackupFormContent(
    scope: CoroutineScope,
    omemo: OmemoService,
    context: Context,
    saveFile: ManagedActivityResultLauncher<String, Uri?>,
    passwordState: MutableState<String>,
    busyState: MutableState<String?>,
    pendingJsonState: MutableState<String?>,
) {
    // The field is locked while any operation runs, so the passphrase cannot change under an
    // export or restore in progress.
    LinedField(
        label = "备份口令",
        value = passwordState.value,
        onValueChange = { passwordState.value = it },
        placeholder = "自行设定，恢复时需一致",
        enabled = busyState.value == null,
        keyboardType = KeyboardType.Password,
        visualTransformation = PasswordVisualTransformation(),
    )
    Text(
        text = "备份口令不是登录密码，而是你用来加密这份密钥文件的口令；下载与恢复须使用同一口令。",
        color = WebColors.hint,
        fontSize = 13.sp,
        lineHeight = 20.sp,
        modifier = Modifier.Companion.padding(top = 10.dp),
    )
    Spacer(modifier = Modifier.Companion.height(18.dp))
    // The enabled flag repeats the click guard, and the spinner shows only while busyState is
    // "download".
    OutlinePill(
        text = "下载加密备份",
        color = WebColors.green,
        onClick = {
            // Only one backup operation may run at a time, and a passphrase is required
            if (!(
                    busyState.value != null ||
                        passwordState.value.isBlank()
                )
            ) {
                // busyState is set synchronously before the coroutine starts, so a second tap in
                // the same frame already sees a non-null value and is ignored.
                busyState.value = "download"
                scope.launch {
                    keysBackupSaveCoroutine(
                        context,
                        saveFile,
                        omemo,
                        passwordState,
                        busyState,
                        pendingJsonState,
                    )
                }
            }
        },
        enabled = busyState.value == null &&
            passwordState.value.isNotBlank(),
        loading = busyState.value == "download",
        loadingText = "导出中…",
    )
}
