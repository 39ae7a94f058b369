/*
 * Checks for an app update whenever checkRequest changes and, if one is found, shows a dialog
 * offering to download its APK through the system DownloadManager. The remembered update state
 * drives the dialog: while it holds a release the dialog shows, and setting it to null on dismiss,
 * on postpone or after a successful enqueue closes it. Toasts report an empty or failed check only
 * for a non-zero checkRequest, so a check with zero stays silent.
 */
package im.qilin.app.ui

import android.app.DownloadManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import im.qilin.app.data.AppUpdate
import im.qilin.app.data.AppUpdates
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AppUpdatePrompt(checkRequest: Int) {
    val context = LocalContext.current
    val update = remember { mutableStateOf<AppUpdate?>(null) }

    LaunchedEffect(checkRequest) {
        // A non-zero checkRequest is an explicit user check, so its outcome is reported.
        try {
            update.value = withContext(Dispatchers.IO) { AppUpdates.check() }
            if (checkRequest != 0 && update.value == null) {
                Toast.makeText(context, "没有可下载的新版本", Toast.LENGTH_SHORT).show()
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            if (checkRequest != 0) {
                Toast.makeText(context, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // With no update pending, the composable returns here and emits nothing.
    val release = update.value ?: return
    AlertDialog(
        onDismissRequest = { update.value = null },
        confirmButton = {
            TextButton(
                onClick = {
                    try {
                        val request = DownloadManager.Request(Uri.parse(release.downloadUrl))
                            .setTitle("麒麟 IM ${release.versionName}")
                            .setMimeType("application/vnd.android.package-archive")
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        // On Android 10 and later, the APK is saved in the public Downloads folder
                        // under a name built from versionCode, for example qilin-42.apk. Older
                        // versions keep DownloadManager's default destination.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            request.setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_DOWNLOADS,
                                "qilin-${release.versionCode}.apk",
                            )
                        }
                        context.getSystemService(DownloadManager::class.java)!!.enqueue(request)
                        // The dialog closes only after enqueue succeeds. If any step above throws,
                        // it stays open so the user can try again.
                        update.value = null
                        Toast.makeText(context, "已开始下载，可在系统通知中查看", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(context, "无法开始下载，请稍后重试", Toast.LENGTH_SHORT).show()
                    }
                },
            ) { Text("下载更新") }
        },
        dismissButton = { TextButton(onClick = { update.value = null }) { Text("稍后再说") } },
        title = { Text("发现新版本 ${release.versionName}") },
        text = {
            Text(
                release.notes.ifBlank { "下载最新的麒麟 IM 安装包。下载完成后可从系统通知打开 APK。" },
            )
        },
    )
}
