/*
 * Shows a full-screen crop page for a picked photo. The photo is decoded off the main thread,
 * fitted and centered in the free area, and covered with a square that can be dragged or resized
 * from its corners. CropCanvas reports the fitted frame back through onFrameChange. The screen
 * places the first square when the first frame arrives and clamps the square into any later frame,
 * so the square is drawn and Done is enabled only after that first report. Drag handling reads the
 * latest square, frame and callback through State holders, so it sees current values without
 * restarting. AvatarCropPage ties the screen to a nullable Uri state that opens and closes it.
 */
package im.qilin.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import im.qilin.app.data.AvatarCrop
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.AvatarCrop.Frame
import im.qilin.app.data.AvatarCrop.Square
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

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
    // Stays null when a drag starts off any hit target, and while it is null every drag event is
    // ignored.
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
                // The change is consumed only while a handle is active, so drags that start
                // outside the square stay unconsumed.
                change.consume()
                square = when (h) {
                    // Each step applies the delta to the local square from the previous step, not
                    // to cropState, so a drag keeps accumulating even before recomposition
                    // delivers the new square.
                    AvatarCrop.Handle.Move -> AvatarCrop.move(square, drag.x, drag.y, frameState.value)
                    is AvatarCrop.Handle.Resize -> AvatarCrop.resize(
                        square, h.corner, drag.x, drag.y, frameState.value, minCropPx
                    )
                }
                // Calls the newest callback through the State, because this gesture block is not
                // restarted when the callback changes.
                onCropState.value(square)
            }
        }
    )
}

@Composable
fun AvatarCropScreen(
    uri: Uri,
    onCancel: () -> Unit,
    onFailed: () -> Unit,
    onCropped: (ByteArray) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every state here is keyed on uri, so a different photo starts with no bitmap, no frame and
    // no square.
    var bitmap by remember(uri) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(uri) { mutableStateOf(false) }
    var exporting by remember(uri) { mutableStateOf(false) }
    // A zero-sized frame and square mean nothing is measured yet, and placed stays false until
    // CropCanvas reports the first frame.
    var frame by remember(uri) { mutableStateOf(Frame(0f, 0f, 0f, 0f)) }
    var square by remember(uri) { mutableStateOf(Square(0f, 0f, 0f)) }
    var placed by remember(uri) { mutableStateOf(false) }

    LaunchedEffect(uri) {
        // Decoding runs on the IO dispatcher, and a decode failure arrives as null instead of an
        // exception.
        val decoded = withContext(Dispatchers.IO) { decodePreviewOrNull(context, uri) }
        if (decoded == null) failed = true else bitmap = decoded
    }
    // Keyed on failed, so onFailed runs once when failed turns true, not on every recomposition.
    LaunchedEffect(failed) { if (failed) onFailed() }

    // Back is disabled during export, like the Cancel text, so the page cannot be left while
    // encoding runs.
    BackHandler(enabled = !exporting, onBack = onCancel)

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Box(Modifier.fillMaxWidth().statusBarsPadding().height(56.dp)) {
            Text(
                "取消",
                color = Color.White,
                fontSize = 16.sp,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 8.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = !exporting, onClick = onCancel)
                    .padding(horizontal = 8.dp, vertical = 8.dp)
            )
            Text(
                "裁剪头像",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center)
            )
        }

        Box(Modifier.weight(1f).fillMaxWidth()) {
            val bmp = bitmap
            if (bmp == null) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp).align(Alignment.Center),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                // On the first frame the square is placed with AvatarCrop.initial. On later
                // frames, such as after the available size changes, the existing square is clamped
                // into the new frame.
                CropCanvas(
                    bitmap = bmp,
                    frame = frame,
                    square = square,
                    placed = placed,
                    onFrameChange = { fresh ->
                        frame = fresh
                        val wasPlaced = placed
                        square = if (!wasPlaced) AvatarCrop.initial(fresh)
                        else AvatarCrop.clamp(square, fresh)
                        placed = true
                    },
                    onSquareChange = { square = it }
                )
            }
        }

        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .height(72.dp)
                .padding(end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End
        ) {
            // Done is enabled only after a square has been placed on a decoded bitmap and while no
            // export is running.
            val ready = placed && bitmap != null && !exporting
            Box(
                Modifier
                    .height(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xFF3390EC))
                    .clickable(enabled = ready) {
                        val bmp = bitmap ?: return@clickable
                        // Re-checks the state at tap time because it may have changed since the
                        // button was last composed.
                        if (exporting || !placed || frame.width <= 0f) return@clickable
                        exporting = true
                        // Copies frame and square before launching, so the JPEG uses the selection
                        // from the moment of the tap even if the state changes during encoding.
                        val shot = frame
                        val box = square
                        scope.launch {
                            val bytes = withContext(Dispatchers.IO) { toJpegOrNull(bmp, shot, box) }
                            // Export is cleared before the callbacks run, so the page is usable
                            // again if it stays open after a failure.
                            exporting = false
                            if (bytes == null) onFailed() else onCropped(bytes)
                        }
                    }
                    .padding(horizontal = 20.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("完成", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Draws the fitted bitmap, the dimmed surroundings and the square with corner marks, and routes
 * drags to cropDragGestures. It also sends the fitted frame upward, which the screen needs before
 * any square exists.
 */
@Composable
private fun CropCanvas(
    bitmap: Bitmap,
    frame: Frame,
    square: Square,
    placed: Boolean,
    onFrameChange: (Frame) -> Unit,
    onSquareChange: (Square) -> Unit
) {
    val density = LocalDensity.current
    // The square cannot be resized below 80dp, and a touch within 28dp of the square counts as a
    // hit.
    val minCropPx = with(density) { 80.dp.toPx() }
    val hitPx = with(density) { 28.dp.toPx() }
    val borderPx = with(density) { 2.dp.toPx() }
    val cornerLen = with(density) { 22.dp.toPx() }
    val cornerStroke = with(density) { 3.dp.toPx() }

    // The pointerInput block is keyed only on bitmap, minCropPx and hitPx, so it reads square,
    // frame and both callbacks through these updated states.
    val squareState = rememberUpdatedState(square)
    val frameForGesture = rememberUpdatedState(frame)
    val onFrameState = rememberUpdatedState(onFrameChange)
    val onSquareState = rememberUpdatedState(onSquareChange)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val maxW = constraints.maxWidth.toFloat()
        val maxH = constraints.maxHeight.toFloat()

        // Fit the bitmap into the available space, centered.
        if (maxW > 0f && maxH > 0f && bitmap.width > 0 && bitmap.height > 0) {
            // Scales by the tighter axis so the whole bitmap fits. With a 1080×1600 area and a
            // 4000×3000 bitmap, fit = min(0.27, 0.533) = 0.27, which gives a 1080×810 frame at top
            // (1600 − 810) / 2 = 395.
            val fit = minOf(maxW / bitmap.width, maxH / bitmap.height)
            val w = bitmap.width * fit
            val h = bitmap.height * fit
            val next = Frame((maxW - w) / 2f, (maxH - h) / 2f, w, h)
            // The frame is reported after composition and only when it differs, so an unchanged
            // frame does not trigger endless recompositions.
            SideEffect {
                if (next != frame) onFrameState.value(next)
            }
        }

        if (frame.width > 0f && frame.height > 0f) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .offset { IntOffset(frame.left.roundToInt(), frame.top.roundToInt()) }
                    .size(density.run { frame.width.toDp() }, density.run { frame.height.toDp() }),
                contentScale = ContentScale.FillBounds,
                filterQuality = FilterQuality.High
            )
        }

        if (placed && square.size > 0f) {
            Canvas(Modifier.fillMaxSize()) {
                val dim = Color.Black.copy(alpha = 0.55f)
                // Four dim rectangles surround the square. The top and bottom ones span the full
                // width, and the left and right ones span only the square's height. coerceAtLeast
                // keeps sizes from going negative when an edge lies outside the canvas.
                drawRect(dim, Offset.Zero, Size(size.width, square.top.coerceAtLeast(0f)))
                drawRect(
                    dim,
                    Offset(0f, square.top + square.size),
                    Size(size.width, (size.height - square.top - square.size).coerceAtLeast(0f))
                )
                drawRect(dim, Offset(0f, square.top), Size(square.left.coerceAtLeast(0f), square.size))
                drawRect(
                    dim,
                    Offset(square.left + square.size, square.top),
                    Size((size.width - square.left - square.size).coerceAtLeast(0f), square.size)
                )

                drawRect(
                    Color.White,
                    Offset(square.left, square.top),
                    Size(square.size, square.size),
                    style = Stroke(width = borderPx)
                )
                // Each corner is paired with a direction pointing into the square, so both of its
                // cornerLen strokes run inward along one axis each.
                val corners = listOf(
                    Offset(square.left, square.top) to Offset(1f, 1f),
                    Offset(square.left + square.size, square.top) to Offset(-1f, 1f),
                    Offset(square.left, square.top + square.size) to Offset(1f, -1f),
                    Offset(square.left + square.size, square.top + square.size) to Offset(-1f, -1f)
                )
                corners.forEach { (pt, dir) ->
                    drawLine(Color.White, pt, Offset(pt.x + dir.x * cornerLen, pt.y), strokeWidth = cornerStroke)
                    drawLine(Color.White, pt, Offset(pt.x, pt.y + dir.y * cornerLen), strokeWidth = cornerStroke)
                }
            }
        }

        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(bitmap, minCropPx, hitPx) {
                    cropDragGestures(
                        cropState = squareState,
                        hitPx = hitPx,
                        frameState = frameForGesture,
                        minCropPx = minCropPx,
                        onCropState = onSquareState,
                    )
                }
        )
    }
}

/**
 * The crop page for the photo in [cropUri], shown in place of the page that picked it (true while it
 * shows). Cancelling or an unreadable photo closes it; a finished crop closes it, sets [busy] and runs
 * [upload] in [scope].
 */
@Composable
internal fun AvatarCropPage(
    cropUri: MutableState<Uri?>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    upload: suspend (ByteArray) -> Unit,
): Boolean {
    // With no Uri, nothing is composed and false tells the caller to show its own page.
    val cropping = cropUri.value ?: return false
    val context = LocalContext.current
    AvatarCropScreen(
        uri = cropping,
        onCancel = { cropUri.value = null },
        onFailed = {
            cropUri.value = null
            showToast(context, "图片无法读取")
        },
        onCropped = { jpeg ->
            cropUri.value = null
            busy.value = true
            scope.launch { upload(jpeg) }
        },
    )
    // True tells the caller that the crop page is showing in place of its own content.
    return true
}
