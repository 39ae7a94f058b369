package im.qilin.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import im.qilin.app.data.AvatarCrop

/**
 * Loads the preview bitmap for a picked photo, or null when it can't be decoded.
 */
private fun decodePreviewOrNull(context: Context, uri: Uri): Bitmap? =
    runCatching { AvatarCrop.decodePreview(context, uri) }.getOrNull()

/**
 * Encodes [bmp] cropped to [box] as JPEG, or returns null when encoding fails.
 */
private fun toJpegOrNull(bmp: Bitmap, shot: AvatarCrop.Frame, box: AvatarCrop.Square): ByteArray? =
    runCatching { AvatarCrop.toJpeg(bmp, shot, box) }.getOrNull()

/**
 * Drags the [AvatarCrop] square by its interior ([AvatarCrop.Handle.Move]) or a
 * corner handle ([AvatarCrop.Handle.Resize]), clamping via the [AvatarCrop] helpers.
 *
 * The handle is picked once at drag start from the square at that moment; a square
 * with no size gives no handle, so such a drag does nothing.
 */
private suspend fun PointerInputScope.cropDragGestures(
    cropState: State<AvatarCrop.Square>,
    hitPx: Float,
    frameState: State<AvatarCrop.Frame>,
    minCropPx: Float,
    onCropState: State<(AvatarCrop.Square) -> Unit>
) {
    // Refreshed from cropState at every drag start.
    var square: AvatarCrop.Square = cropState.value
    var handle: AvatarCrop.Handle? = null
    detectDragGestures(
        onDragStart = { off ->
            square = cropState.value
            // An empty square has no hit target, so no drag starts from it.
            handle = if (square.size <= 0f) null
            else AvatarCrop.hit(square, off.x, off.y, hitPx)
        },
        onDrag = { change, drag ->
            val h = handle
            if (h != null) {
                // Consumed so enclosing scroll or gesture handlers don't also act on this drag.
                change.consume()
                // Deltas build on the local square, not cropState, so successive events stack
                // before the new state is read back.
                square = when (h) {
                    // Frame bounds are read on each event, so clamping follows the current frame.
                    AvatarCrop.Handle.Move -> AvatarCrop.move(square, drag.x, drag.y, frameState.value)
                    is AvatarCrop.Handle.Resize -> AvatarCrop.resize(
                        square, h.corner, drag.x, drag.y, frameState.value, minCropPx
                    )
                }
                // The callback is read through State on each event, so the latest one is used
                // without restarting the gesture.
                onCropState.value(square)
            }
        }
    )
}
