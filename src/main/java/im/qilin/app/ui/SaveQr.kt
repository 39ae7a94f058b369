/*
 * Saves the pay QR bitmap to the album. Only before Android 10 (API 29) is WRITE_EXTERNAL_STORAGE
 * checked. When it is missing, the bitmap waits in qrToSave while the permission request runs, and
 * the page's result callback saves it. In every other case, showAlbumSaveResult runs at once in
 * scope.
 */
package im.qilin.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "下载到相册": saves the pay QR. Before Android 10 without the storage permission, the bitmap is
 * parked in qrToSave and the permission is asked; the page saves it when the answer comes back.
 */
internal fun saveQr(
    context: Context,
    albumPermission: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    qrToSave: MutableState<Bitmap?>,
    qr: Bitmap,
) {
    // From API 29 up, this is false without a permission check.
    val needsPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED
    if (needsPermission) {
        // Stored before launch, so the bitmap is already waiting when the permission result
        // arrives.
        qrToSave.value = qr
        albumPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    } else {
        // The save runs in scope, so the click handler returns at once.
        scope.launch { showAlbumSaveResult(context, qr) }
    }
}
