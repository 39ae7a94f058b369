/*
 * Holds the geometry for a 1:1 avatar crop and the bitmap work around it. decodePreview produces a
 * downsampled, EXIF-rotated preview. The caller measures where that preview lands on screen as a
 * Frame and gets a starting Square from initial. hit picks a Handle for each touch, and move or
 * resize return a new Square that clamp keeps inside the Frame. At the end, toJpeg maps the Square
 * to bitmap pixels through toBitmap, cuts that square out, scales it down to at most OUTPUT, and
 * encodes it, keeping no state between calls.
 */
package im.qilin.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.roundToInt

/**
 * 1:1 头像裁剪：裁剪框的几何计算，以及预览解码 / 裁剪编码。
 *
 * 坐标约定：
 * - [Frame] 是预览图片在 **屏幕** 上实际占用的矩形。
 * - [Square] 是用户拖拽 / 缩放的 **屏幕 px 正方形**；始终位于 [Frame] 之内。
 * - [PixelSquare] 是换算回原始 Bitmap 像素后的整数正方形，最终会被 `Bitmap.createBitmap` 消费。
 */
object AvatarCrop {

    /** 裁剪后输出的最大边长（像素）。 */
    const val OUTPUT: Int = 512

    /** 解码预览时最长边的上限（像素）。 */
    const val PREVIEW_MAX: Int = 2560

    /** 输出 JPEG 的压缩质量。 */
    const val JPEG_QUALITY: Int = 88

    /** 屏幕坐标矩形：预览 canvas 上图片实际占用的可视区域。 */
    data class Frame(val left: Float, val top: Float, val width: Float, val height: Float)

    /** 拖拽 / 缩放中的 **1:1** 裁剪方框。`size` 是正方形边长，坐标以屏幕 px 为单位。 */
    data class Square(val left: Float, val top: Float, val size: Float)

    /** 折算到 Bitmap 原像素后的整数正方形，可直接喂 `Bitmap.createBitmap`。 */
    data class PixelSquare(val x: Int, val y: Int, val side: Int)

    /** 手柄区分：拖中间平移，还是拖某个角缩正方形。 */
    sealed class Handle {
        data object Move : Handle()
        data class Resize(val corner: Corner) : Handle()
    }

    enum class Corner { TL, TR, BL, BR }

    /** 初始裁剪区：以预览矩形的较短边为边长，**居中**于图片可视区域。 */
    fun initial(frame: Frame): Square {
        // Uses the shorter side, at least 1, so the square always fits. For a 300×200 frame at
        // (0,0), side is 200, x is 50 and y is 0.
        val side = minOf(frame.width, frame.height).coerceAtLeast(1f)
        val x = frame.left + (frame.width - side) / 2f
        val y = frame.top + (frame.height - side) / 2f
        return Square(x, y, side)
    }

    /** 平移正方形后再夹回预览边界。 */
    fun move(crop: Square, dx: Float, dy: Float, frame: Frame): Square {
        val moved = crop.copy(left = crop.left + dx, top = crop.top + dy)
        return clamp(moved, frame)
    }

    /**
     * 把正方形夹回预览矩形内；预览矩形尺寸不合法时原样返回：
     * - 尺寸过大 → 缩到 frame 较短边；
     * - 尺寸过小 → 放大到 1px；
     * - 位置越界 → 夹到边界。
     */
    fun clamp(crop: Square, frame: Frame): Square {
        // A frame with no area gives no bounds to clamp against, so the crop comes back unchanged.
        if (frame.width <= 0f || frame.height <= 0f) return crop
        val maxSide = minOf(frame.width, frame.height).coerceAtLeast(1f)
        // maxSide is already at least 1, so the outer minOf keeps the result in [1, maxSide]. A
        // 500 square in a 300×200 frame shrinks to 200, and a 0.3 square grows to 1.
        val side = minOf(crop.size, maxSide).coerceAtLeast(1f).let { minOf(it, maxSide) }
        val x = clampAxis(crop.left, frame.left, frame.left + frame.width - side)
        val y = clampAxis(crop.top, frame.top, frame.top + frame.height - side)
        return Square(x, y, side)
    }

    private fun clampAxis(value: Float, min: Float, max: Float): Float {
        // When the square is as wide as the frame's axis, the upper bound can fall below the lower
        // one, so the position snaps to the frame's starting edge.
        if (max <= min) return min
        return value.coerceIn(min, max)
    }

    /**
     * 拖动某个角缩放，对角固定；边长按拖动量在 [minSize] 与对角到预览边界的可用边长之间变化，
     * 最后夹回预览边界。
     */
    fun resize(
        crop: Square,
        corner: Corner,
        dx: Float,
        dy: Float,
        frame: Frame,
        minSize: Float,
    ): Square {
        // The direction signs say which way the dragged corner moves outward. The anchor is the
        // opposite corner, which stays fixed while the size changes.
        val dirX = if (corner == Corner.TR || corner == Corner.BR) 1f else -1f
        val dirY = if (corner == Corner.BL || corner == Corner.BR) 1f else -1f
        val anchorX = if (dirX > 0f) crop.left else crop.left + crop.size
        val anchorY = if (dirY > 0f) crop.top else crop.top + crop.size
        // The space from the anchor to the frame edges in the growth direction, on the nearer
        // axis, caps the side length.
        val maxSide = when (corner) {
            Corner.BR -> minOf(frame.left + frame.width - anchorX, frame.top + frame.height - anchorY)
            Corner.TL -> minOf(anchorX - frame.left, anchorY - frame.top)
            Corner.TR -> minOf(frame.left + frame.width - anchorX, anchorY - frame.top)
            Corner.BL -> minOf(anchorX - frame.left, frame.top + frame.height - anchorY)
        }.coerceAtLeast(1f)
        val safeMin = minOf(minSize, maxSide)
        // Averages the outward parts of both drag axes. Dragging BR by dx=20, dy=10 gives delta
        // 15, so a 100 square becomes 115. Dragging it inward makes delta negative and shrinks the
        // square.
        val delta = (dirX * dx + dirY * dy) / 2f
        val size = (if (maxSide < safeMin) maxSide else (crop.size + delta).coerceIn(safeMin, maxSide))
        val next = when (corner) {
            Corner.BR -> Square(anchorX, anchorY, size)
            Corner.TL -> Square(anchorX - size, anchorY - size, size)
            Corner.TR -> Square(anchorX, anchorY - size, size)
            Corner.BL -> Square(anchorX - size, anchorY, size)
        }
        return clamp(next, frame)
    }

    /** 判断按下位置命中最近的角（在 [radius] 内）还是方框内部；都不命中返回 null。 */
    fun hit(crop: Square, x: Float, y: Float, radius: Float): Handle? {
        val corners = listOf(
            Corner.TL to (crop.left to crop.top),
            Corner.TR to (crop.left + crop.size to crop.top),
            Corner.BL to (crop.left to crop.top + crop.size),
            Corner.BR to (crop.left + crop.size to crop.top + crop.size),
        )
        // Finds the corner closest to the touch by squared distance. Only that corner is tested
        // against radius, and a corner hit wins over an inside hit.
        corners.minByOrNull { (_, p) ->
            val dx = x - p.first
            val dy = y - p.second
            dx * dx + dy * dy
        }?.let { (corner, p) ->
            val dx = x - p.first
            val dy = y - p.second
            if (dx * dx + dy * dy <= radius * radius) return Handle.Resize(corner)
        }
        // Both ranges include their edges, so a touch exactly on the border counts as a move.
        if (x in crop.left..(crop.left + crop.size) && y in crop.top..(crop.top + crop.size)) {
            return Handle.Move
        }
        return null
    }

    /** 把屏幕坐标系内的裁剪方框折算回原始 Bitmap 像素，并夹到 bitmap 范围内。 */
    fun toBitmap(bitmapW: Int, bitmapH: Int, frame: Frame, crop: Square): PixelSquare {
        // When either size is missing, a 1-pixel square at the origin is returned so later bitmap
        // calls still get a positive side.
        if (bitmapW <= 0 || bitmapH <= 0 || frame.width <= 0f || frame.height <= 0f) {
            return PixelSquare(0, 0, 1)
        }
        // square is 1:1 so height uses the same scale.
        val rawSize = (crop.size / frame.width * bitmapW).roundToInt().coerceAtLeast(1)
        val side = minOf(rawSize, minOf(bitmapW, bitmapH))
        var x = ((crop.left - frame.left) / frame.width * bitmapW).roundToInt()
        var y = ((crop.top - frame.top) / frame.height * bitmapH).roundToInt()
        // Keeps x + side and y + side inside the bitmap, which createBitmap requires.
        x = x.coerceIn(0, (bitmapW - side).coerceAtLeast(0))
        y = y.coerceIn(0, (bitmapH - side).coerceAtLeast(0))
        return PixelSquare(x, y, side)
    }

    /** 计算解码预览用的 `inSampleSize`（2 的幂），使最长边不超过 [maxSide]。 */
    fun previewSample(width: Int, height: Int, maxSide: Int = PREVIEW_MAX): Int {
        val longest = maxOf(width, height)
        // Doubles until the sampled longest side fits. With 6000 and limit 2560, 6000 leads to 2,
        // 3000 leads to 4, and 1500 fits, so the result is 4.
        if (longest <= 0 || maxSide <= 0) return 1
        var sample = 1
        while (longest / sample > maxSide) sample *= 2
        return sample
    }

    /** 解码 `uri` 并应用 EXIF 方向，返回最长边不超过 [PREVIEW_MAX] 的预览 Bitmap。 */
    @Throws(IOException::class)
    fun decodePreview(context: Context, uri: Uri): Bitmap {
        // Each read uses up its stream, so the uri is opened three times: for EXIF, for bounds and
        // for pixels. With no stream, the orientation counts as 0.
        val orientation = context.contentResolver.openInputStream(uri)?.use { input ->
            val exif = ExifInterface(input)
            val raw = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
            degreesOf(raw)
        } ?: 0
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        val w = bounds.outWidth
        val h = bounds.outHeight
        // Without real bounds, inSampleSize cannot be picked, so decoding stops here.
        if (w <= 0 || h <= 0) throw IllegalStateException("图片无法读取")

        val opts = BitmapFactory.Options().apply {
            inSampleSize = previewSample(w, h)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val sampled = context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, opts)
        } ?: throw IllegalStateException("图片无法读取")
        // Rotates after sampling, so the rotation works on the smaller bitmap.
        return rotate(sampled, orientation)
    }

    /** 裁剪并缩放到不超过 [OUTPUT] × [OUTPUT]，编码为 JPEG。 */
    fun toJpeg(bitmap: Bitmap, frame: Frame, crop: Square): ByteArray {
        val px = toBitmap(bitmap.width, bitmap.height, frame, crop)
        // createBitmap can hand back the source itself, which is why the cleanup below compares
        // against bitmap.
        val cropped = Bitmap.createBitmap(bitmap, px.x, px.y, px.side, px.side)
        // A 1200-pixel crop is scaled to 512. A 300-pixel crop stays 300 and is not scaled.
        val targetEdge = minOf(px.side, OUTPUT).coerceAtLeast(1)
        val scaled = if (cropped.width == targetEdge && cropped.height == targetEdge) {
            cropped
        } else {
            Bitmap.createScaledBitmap(cropped, targetEdge, targetEdge, true)
        }
        try {
            val stream = ByteArrayOutputStream()
            val ok = scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
            // A failed or empty encode is turned into an exception instead of returning empty
            // bytes.
            if (!ok || stream.size() == 0) throw IllegalStateException("图片无法读取")
            return stream.toByteArray()
        } finally {
            // Frees only the intermediate bitmaps made here, never the caller's preview, and frees
            // them even when encoding throws.
            if (scaled !== cropped && cropped !== bitmap && !cropped.isRecycled) cropped.recycle()
            if (scaled !== bitmap && !scaled.isRecycled) scaled.recycle()
        }
    }

    // ── 内部工具 ─────────────────────────────────────────────

    private fun rotate(src: Bitmap, degrees: Int): Bitmap {
        // Brings any angle, negative ones too, into 0–359, so -90 becomes 270.
        val deg = ((degrees % 360) + 360) % 360
        if (deg == 0) return src
        val m = Matrix().apply { postRotate(deg.toFloat()) }
        val rotated = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        // The source is freed once a new rotated bitmap replaces it, so callers must use only the
        // returned bitmap.
        if (rotated !== src) src.recycle()
        return rotated
    }

    /**
     * Flip and transpose values are turned into a rotation angle only. rotate does no mirroring.
     */
    private fun degreesOf(exifOrientation: Int): Int = when (exifOrientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        ExifInterface.ORIENTATION_TRANSPOSE -> 90
        ExifInterface.ORIENTATION_TRANSVERSE -> 270
        else -> 0
    }
}
