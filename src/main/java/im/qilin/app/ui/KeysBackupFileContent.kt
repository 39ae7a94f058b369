/*
 * Draws the restore half of a key-backup screen: a hint line, a rounded outlined button that opens
 * the system document picker for JSON files, and the chosen file's name beside it. All state is
 * passed in by the caller. busyState names the running operation, or is null when idle;
 * passwordState must be non-blank before the button responds; fileNameState supplies the label. A
 * click sets busyState to "restore" before launching the picker, which shows the spinner and
 * blocks further clicks. Nothing here sets busyState back to null or writes fileNameState.
 */
package im.qilin.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.KeysBackupFileContent(
    openFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    busyState: MutableState<String?>,
    passwordState: MutableState<String>,
    fileNameState: MutableState<String>,
) {
    Text(
        text = "选择此前下载的「qilin-keys.json」，并用当时设定的备份口令解密写回本机。",
        color = WebColors.hint,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
    Spacer(modifier = Modifier.Companion.height(14.dp))
    Row(
        modifier = Modifier.Companion,
        verticalAlignment = Alignment.Companion.CenterVertically,
    ) {
        // The button works only when no operation of any kind is running and a passphrase has been
        // typed, so a busyState of "download" disables restoring too.
        val enabled = busyState.value == null &&
            passwordState.value.isNotBlank()
        // Clip and border use the same 20dp rounded shape, and clickable is chained after the
        // clip, so the press ripple stays inside the drawn outline.
        val styled = Modifier.Companion
            .clip(RoundedCornerShape(20.dp))
            .border(
                width = 1.dp,
                color = WebColors.blue,
                shape = RoundedCornerShape(20.dp),
            )
        // busyState is set before the picker opens, which disables the button right away. The
        // picker is offered both the exact JSON type and any application type, so files labelled
        // with a generic type can still be chosen.
        Row(
            Modifier.Companion
                .height(40.dp)
                .then(
                    styled.clickable(
                        enabled = enabled,
                        onClick = {
                            if (!enabled) {
                                // This repeats the clickable enabled flag, using the value
                                // captured at composition, so a stale click does nothing.
                                return@clickable
                            }
                            busyState.value = "restore"
                            openFile.launch(
                                arrayOf("application/json", "application/*"),
                            )
                        },
                    ),
                )
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.Companion.CenterVertically,
        ) {
            // The spinner appears only for this section's own "restore" value. Any other busy
            // value falls through to the dimmed label below.
            if (busyState.value == "restore") {
                CircularProgressIndicator(
                    modifier = Modifier.Companion.size(14.dp),
                    color = WebColors.blue,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.Companion.width(8.dp))
                Text(
                    "恢复中…",
                    color = WebColors.blue,
                    fontSize = 14.sp,
                )
            } else {
                Text(
                    "选择备份文件",
                    color = if (enabled) {
                        WebColors.blue
                    } else {
                        // At 45% alpha the label looks disabled while keeping the same hue.
                        WebColors.blue.copy(alpha = 0.45f)
                    },
                    fontSize = 14.sp,
                )
            }
        }
        Spacer(
            modifier = Modifier.Companion.width(12.dp),
        )
        // weight(1f) gives the label all the width left in the row, and maxLines = 1 keeps a long
        // file name on a single line.
        Text(
            text = run {
                val name = fileNameState.value
                // An empty or whitespace-only name shows the placeholder text instead.
                name.ifBlank { "未选择任何文件" }
            },
            color = WebColors.hint,
            fontSize = 13.sp,
            maxLines = 1,
            modifier = Modifier.Companion.weight(1f),
        )
    }
}
