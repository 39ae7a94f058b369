/*
 * Starts a file download for a chat message, asking for storage write permission first when the
 * device needs it. When that permission is missing, the message is stored in pendingFile and the
 * permission launcher is started; otherwise viewModel.downloadFile runs at once.
 */
package im.qilin.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import im.qilin.app.data.ChatMessageDto

private class FileDownloadRequester(
  private val context: Context,
  private val storagePermission: ManagedActivityResultLauncher<String, Boolean>,
  private val viewModel: ChatViewModel,
  private val pendingFile: MutableState<ChatMessageDto?>,
) : (ChatMessageDto) -> Unit {
  override fun invoke(msg: ChatMessageDto) {
    // Only API 28 and below check WRITE_EXTERNAL_STORAGE; on newer versions needStorage is always
    // false, whatever the grant.
    val needStorage = Build.VERSION.SDK_INT <= 28 &&
      ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
      ) != PackageManager.PERMISSION_GRANTED
    if (needStorage) {
      // Stored before launching, so the message is already held in state when the permission
      // result comes back.
      pendingFile.value = msg
      storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    } else viewModel.downloadFile(context, msg)
  }
}
