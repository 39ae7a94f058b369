/*
 * Builds the attachment step before sending: pendingFromUri turns a picked content Uri into a
 * PendingAttach, AttachTypeMenu offers three pickers, and SendPreviewDialog shows the pending
 * items above a caption bar. The dialog keeps no item list of its own. It reads everything from
 * SendPreviewUi and reports each removal, caption edit, toggle, send or close through a callback,
 * so the caller must pass the changed state back in. The only local state is the emoji panel flag.
 * Items that are all files or all audio show as rows, and any other mix shows as a square
 * thumbnail grid.
 */
package im.qilin.app.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.R
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ===== 附件预览 =====

private val PreviewMask = Color(0x59000000)
private val PreviewMuted = Color(0xFF8E8E93)
private val PreviewHint = Color(0xFF98A2B3)
private val PreviewBar = Color(0xFFF1F3F5)
private val PreviewBlue = Color(0xFF3790E9)
private val Ink = Color(0xFF222222)

/**
 * Reads the display name and byte size from the content resolver, then fills in fallbacks so the
 * result never has a blank name or mime. The mode string decides both the fallback mime and the
 * kind.
 */
fun pendingFromUri(context: Context, uri: Uri, mode: String): PendingAttach {
    val resolver = context.contentResolver
    var name = ""
    var size = 0L
    // A failing query is swallowed here, leaving name empty and size 0, and the fallbacks below
    // take over.
    runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                // Index 0 is DISPLAY_NAME because it comes first in the projection above.
                name = c.getString(0).orEmpty()
                val sizeIndex = c.getColumnIndex(OpenableColumns.SIZE)
                // A missing or null SIZE column leaves size at 0, and FilePreviewRow then hides
                // the KB figure.
                if (sizeIndex >= 0 && !c.isNull(sizeIndex)) size = c.getLong(sizeIndex)
            }
        }
    }
    // The mime falls back by mode only when the resolver gives nothing. For example, a "music"
    // pick with no type becomes audio/mpeg.
    val mime = resolver.getType(uri).orEmpty().ifBlank {
        when (mode) {
            "media" -> "image/jpeg"
            "music" -> "audio/mpeg"
            else -> "application/octet-stream"
        }
    }
    if (name.isBlank()) {
        // Keeps the text after the last '/' and then after the last ':'. For example, a segment
        // "primary:Download/a.pdf" gives "a.pdf".
        name = uri.lastPathSegment?.substringAfterLast('/')?.substringAfterLast(':').orEmpty()
    }
    if (name.isBlank()) name = "file"
    // Mode wins over mime for "file" and "music". In any other mode only a video/ mime gives
    // "video", and everything else is treated as "image".
    val kind = when {
        mode == "file" -> "file"
        mode == "music" -> "audio"
        mime.startsWith("video/") -> "video"
        else -> "image"
    }
    // The key is a fresh random UUID, so picking the same Uri twice gives two separate entries.
    // Removal goes by this key, not by the uri.
    return PendingAttach(
        key = UUID.randomUUID().toString(),
        uri = uri.toString(),
        name = name,
        mime = mime,
        size = size,
        kind = kind
    )
}


/**
 * A fixed 196dp card with one row per picker. Each row only calls its callback and does not close
 * the menu itself.
 */
@Composable
fun AttachTypeMenu(modifier: Modifier = Modifier, onMedia: () -> Unit, onFile: () -> Unit, onMusic: () -> Unit) {
    Column(
        modifier
            .width(196.dp)
            .shadow(8.dp, RoundedCornerShape(14.dp))
            .background(Color.White, RoundedCornerShape(14.dp))
            .padding(vertical = 6.dp)
    ) {
        AttachTypeRow(R.drawable.ic_comp_attach_media, "图片或视频", onMedia)
        AttachTypeRow(R.drawable.ic_comp_attach_file, "文件", onFile)
        AttachTypeRow(R.drawable.ic_comp_attach_music, "音乐", onMusic)
    }
}

@Composable
private fun AttachTypeRow(icon: Int, label: String, onClick: () -> Unit) {
    // The outer 6dp padding sits outside the clip, so the rounded press highlight is inset from
    // the card edges. The inner padding sits inside the clickable, so the whole padded area takes
    // taps.
    Row(
        Modifier
            .padding(horizontal = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        Text(label, color = Ink, fontSize = 15.sp, lineHeight = 20.sp)
    }
}

/**
 * Draws a modal card over a dimmed mask. Every change goes out through a callback, and the dialog
 * redraws only when the caller passes in a new preview.
 */
@Composable
fun SendPreviewDialog(
    preview: SendPreviewUi,
    onClose: () -> Unit,
    onRemove: (String) -> Unit,
    onCaption: (String) -> Unit,
    onMore: () -> Unit,
    onAddMore: () -> Unit,
    onToggleAsFiles: () -> Unit,
    onSend: () -> Unit
) {
    val items = preview.items
    val sending = preview.sending
    // all() is true on an empty list, so with no items fileMode is true: the title uses the file
    // noun and the row list, which is empty, is shown.
    val fileMode = items.all { it.kind == "file" }
    val musicMode = items.all { it.kind == "audio" }
    val noun = when {
        fileMode -> "文件"
        musicMode -> "音乐"
        else -> "媒体"
    }
    // 媒体是否能切为「文件发送」（全为图片/视频才显示该项）
    val canToggle = items.isNotEmpty() && items.all { it.mime.startsWith("image/") || it.mime.startsWith("video/") }
    // Keyed on the item count, so adding or removing an item closes the emoji panel.
    var emoji by remember(items.size) { mutableStateOf(false) }
    // Back closes the innermost layer first: the more menu, then the emoji panel, then the dialog.
    // While sending this handler is disabled.
    BackHandler(enabled = !sending) {
        if (preview.moreOpen) onMore() else if (emoji) emoji = false else onClose()
    }
    // Tapping the dim mask closes the dialog unless a send is in progress. indication = null
    // suppresses the ripple across the full screen.
    Box(
        Modifier
            .fillMaxSize()
            .imePadding()
            .background(PreviewMask)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, enabled = !sending, onClick = onClose),
        contentAlignment = Alignment.Center
    ) {
        // The empty clickable on the card consumes taps, so a tap inside the card never reaches
        // the mask's close handler.
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .shadow(16.dp, RoundedCornerShape(16.dp))
                .background(Color.White, RoundedCornerShape(16.dp))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The close and more buttons are both 40dp wide, so the weighted title stays
                // centered between them.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(40.dp).clip(CircleShape).clickable(enabled = !sending, onClick = onClose), contentAlignment = Alignment.Center) {
                        Image(painter = painterResource(R.drawable.ic_nav_close_circle), contentDescription = "关闭", modifier = Modifier.size(24.dp))
                    }
                    Text(
                        "发送 ${items.size} 个$noun",
                        modifier = Modifier.weight(1f),
                        color = Ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                    Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                        Box(Modifier.size(40.dp).clip(CircleShape).clickable(enabled = !sending, onClick = onMore), contentAlignment = Alignment.Center) {
                            Image(painter = painterResource(R.drawable.ic_nav_more_2), contentDescription = "更多", modifier = Modifier.size(22.dp))
                        }
                    }
                }
                // ⋮ 浮层：继续添加 +「作为媒体/文件发送」切换
                if (preview.moreOpen) {
                    // Placed at the top end and padded 40dp down, which puts it just under the
                    // 40dp header buttons. onMore opens and closes it through preview.moreOpen.
                    Column(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 40.dp)
                            .widthIn(min = 196.dp)
                            .shadow(8.dp, RoundedCornerShape(14.dp))
                            .background(Color.White, RoundedCornerShape(14.dp))
                            .padding(vertical = 6.dp)
                    ) {
                        PreviewMoreRow(R.drawable.ic_comp_attach_add, "继续添加", onAddMore)
                        // The toggle appears only when every mime is image/ or video/. Its label
                        // and icon offer the opposite of the current mode: in file mode it offers
                        // sending as media.
                        if (canToggle) {
                            PreviewMoreRow(
                                icon = if (fileMode) R.drawable.ic_comp_attach_media else R.drawable.ic_comp_attach_file,
                                label = if (fileMode) "作为媒体发送" else "作为文件发送",
                                onClick = onToggleAsFiles
                            )
                        }
                    }
                }
            }
            // Rows are capped at 320dp and the grid at 360dp, and both scroll past that height.
            if (fileMode || musicMode) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    items.forEach { item ->
                        FilePreviewRow(item, enabled = !sending) { onRemove(item.key) }
                    }
                }
            } else {
                MediaPreviewGrid(items, enabled = !sending, onRemove = onRemove)
            }
            if (preview.error.isNotBlank()) {
                Text(
                    preview.error,
                    Modifier.fillMaxWidth().background(Color(0xFFFDECEA), RoundedCornerShape(10.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
                    color = Color(0xFFC62828),
                    fontSize = 13.sp
                )
            }
            // Emoji are appended to the caption the dialog received, through the same onCaption
            // callback the text field uses.
            if (emoji) EmojiPanel({ onCaption(preview.caption + it) }, height = 220.dp)
            // Send stays disabled while the list is empty, and every control in the bar is
            // disabled while sending.
            PreviewCaptionBar(
                caption = preview.caption,
                emojiActive = emoji,
                enabled = !sending,
                canSend = items.isNotEmpty(),
                onCaption = onCaption,
                onToggleEmoji = { emoji = !emoji },
                onSend = onSend
            )
        }
    }
}

@Composable
private fun PreviewMoreRow(icon: Int, label: String, onClick: () -> Unit) {
    Row(
        Modifier
            .padding(horizontal = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        Text(label, color = Ink, fontSize = 15.sp)
    }
}

@Composable
private fun MediaPreviewGrid(list: List<PendingAttach>, enabled: Boolean, onRemove: (String) -> Unit) {
    // Columns grow with the count: 1 item gives 1, 2 to 5 give 2, 6 to 9 give 3, and 10 or more
    // give 4. For example, 7 items chunk into rows of 3, 3 and 1.
    val columns = when {
        list.size <= 1 -> 1
        list.size <= 5 -> 2
        list.size <= 9 -> 3
        else -> 4
    }
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        list.chunked(columns).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                row.forEach { item ->
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFE8EBF0)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        PreviewThumb(item, Modifier.fillMaxSize())
                        // Checks kind as well as mime, so an item marked "video" gets the play
                        // badge even if its mime does not say video.
                        if (item.kind == "video" || item.mime.startsWith("video/")) {
                            Box(Modifier.align(Alignment.Center).size(28.dp).background(Color(0x99000000), CircleShape), contentAlignment = Alignment.Center) {
                                Text("▶", color = Color.White, fontSize = 12.sp)
                            }
                        }
                        // The remove button is drawn after the thumbnail, so it sits on top. It is
                        // disabled while sending.
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .padding(6.dp)
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(Color(0x8C000000))
                                .clickable(enabled = enabled) { onRemove(item.key) },
                            contentAlignment = Alignment.Center
                        ) {
                            Image(painter = painterResource(R.drawable.ic_msg_delete), contentDescription = "删除", modifier = Modifier.size(14.dp), colorFilter = ColorFilter.tint(Color.White))
                        }
                    }
                }
                // Pads a short last row with weighted spacers, so that with 7 items the lone tile
                // keeps the same width as the tiles above it.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun FilePreviewRow(item: PendingAttach, enabled: Boolean, onClick: () -> Unit) {
    // Media items in file mode show their thumbnail on grey. Any other file shows the badge icon
    // on the badge color.
    val badge = fileBadge(item.name, item.mime)
    val media = item.mime.startsWith("image/") || item.mime.startsWith("video/")
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).padding(start = 8.dp, top = 8.dp, end = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(if (media) Color(0xFFDFE3E8) else badge.color),
            contentAlignment = Alignment.Center
        ) {
            if (media) {
                PreviewThumb(item, Modifier.fillMaxSize())
            } else {
                Image(painter = painterResource(badge.icon), contentDescription = null, modifier = Modifier.size(26.dp), colorFilter = ColorFilter.tint(Color.White))
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.name.ifBlank { "文件" }, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A name with no dot yields an empty extension, which the filter below removes.
            val extension = item.name.substringAfterLast('.', "").uppercase(Locale.ROOT)
            // Rounds to the nearest KB with a floor of 1. For example, 1536 bytes gives
            // (1536+512)/1024 = 2 KB, and 300 bytes gives 0, raised to 1 KB. A size of 0 is
            // dropped, giving "2 KB · PDF" or just "PDF".
            val detail = listOf(if (item.size > 0) "${maxOf(1L, (item.size + 512) / 1024)} KB" else "", extension)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            // The second line is left out entirely when both size and extension are missing.
            if (detail.isNotBlank()) {
                Text(detail, color = PreviewMuted, fontSize = 13.sp, maxLines = 1)
            }
        }
        Box(Modifier.size(36.dp).clip(CircleShape).clickable(enabled = enabled, onClick = onClick), contentAlignment = Alignment.Center) {
            Image(painter = painterResource(R.drawable.ic_msg_delete), contentDescription = "删除", modifier = Modifier.size(18.dp), colorFilter = ColorFilter.tint(PreviewMuted))
        }
    }
}

@Composable
private fun PreviewThumb(item: PendingAttach, modifier: Modifier) {
    val context = LocalContext.current
    // Starts as null and loads off the main thread. It restarts only when the uri changes, so
    // recomposition does not reload the image.
    val bitmap by produceState<ImageBitmap?>(null, item.uri) {
        value = withContext(Dispatchers.IO) { loadThumbnail(item, context) }
    }
    // Nothing is drawn until a bitmap arrives, or if loadThumbnail returns null. The parent's grey
    // background shows in that case.
    bitmap?.let { Image(it, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop) }
}

/**
 * The lowercase extension and the mime are checked in order, so a name ending in .pdf gets the PDF
 * badge even when its mime says word. Anything unmatched gets the generic blue badge.
 */
internal fun fileBadge(name: String, mime: String): FileBadge {
    val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
    return when {
        extension == "pdf" || mime.contains("pdf") -> FileBadge(Color(0xFFE5252A), R.drawable.ic_msg_file_pdf)
        extension == "doc" || extension == "docx" || mime.contains("word") -> FileBadge(Color(0xFF2B579A), R.drawable.ic_msg_file_word)
        extension == "ppt" || extension == "pptx" || mime.contains("presentation") -> FileBadge(Color(0xFFC43E1C), R.drawable.ic_msg_file_ppt)
        else -> FileBadge(Color(0xFF3390EC), R.drawable.ic_msg_file_generic)
    }
}

@Composable
private fun PreviewCaptionBar(
    caption: String,
    emojiActive: Boolean,
    enabled: Boolean,
    canSend: Boolean,
    onCaption: (String) -> Unit,
    onToggleEmoji: () -> Unit,
    onSend: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(PreviewBar, RoundedCornerShape(24.dp))
            .padding(start = 6.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(40.dp).clip(CircleShape).clickable(enabled = enabled, onClick = onToggleEmoji), contentAlignment = Alignment.Center) {
            Image(painter = painterResource(R.drawable.ic_comp_emotion_happy), contentDescription = "表情", modifier = Modifier.size(24.dp), colorFilter = ColorFilter.tint(if (emojiActive) PreviewBlue else PreviewMuted))
        }
        // Edits are cut to 1024 characters before being reported, so longer pasted text is
        // truncated.
        BasicTextField(
            value = caption,
            onValueChange = { onCaption(it.take(1024)) },
            modifier = Modifier.weight(1f).padding(horizontal = 3.dp),
            enabled = enabled,
            textStyle = TextStyle(color = Ink, fontSize = 16.sp, lineHeight = 22.sp),
            cursorBrush = SolidColor(PreviewBlue),
            maxLines = 5,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The hint shares a Box with the inner field, and it is drawn only while the
                    // caption is empty so it never overlaps typed text.
                    if (caption.isEmpty()) Text("添加说明…", color = PreviewHint, fontSize = 16.sp)
                    inner()
                }
            }
        )
        // Send is clickable only when there are items and no send is running. Otherwise the button
        // is drawn at 45% opacity.
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(if (canSend && enabled) PreviewBlue else PreviewBlue.copy(alpha = 0.45f))
                .clickable(enabled = canSend && enabled, onClick = onSend),
            contentAlignment = Alignment.Center
        ) {
            // Here enabled is false exactly while sending, so the spinner replaces the send icon
            // for that time.
            if (!enabled) {
                CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Image(painter = painterResource(R.drawable.ic_comp_send_plane), contentDescription = "发送", modifier = Modifier.size(22.dp), colorFilter = ColorFilter.tint(Color.White))
            }
        }
    }
}
