/*
 * Draws one chat message as a timeline row, together with everything inside its bubble.
 * MessageBubbleRow lays out the row: the selection mark, the group avatar, the spacing on either
 * side, and the swipe and press handling. It hands the inside of the bubble to BubbleContent,
 * which picks a body by media kind, then adds the link card and the linkified text; BubbleFooter
 * closes the bubble. Voice and music playback state is read from the shared MediaPlayerHolder.
 * Media images are fetched from the url that the mediaUrl callback returns, with the auth token as
 * a bearer header. The two regexes serve both the preview request and linkified.
 */
package im.qilin.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import im.qilin.app.R
import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.DialogList
import im.qilin.app.ui.theme.BubbleMe
import im.qilin.app.ui.theme.Danger
import im.qilin.app.ui.theme.HintGray
import im.qilin.app.ui.theme.LinkBlue
import im.qilin.app.ui.theme.textPrimary
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

private val PeerBubble = Color.White

/**
 * One message row of the timeline: avatar slot (groups), selection mark, and the bubble with
 * sender name, forward and reply headers, the content by media kind (text, album, video, voice,
 * music, file, link card, call), and the footer with time, edit mark, ticks or the failed mark.
 * A horizontal swipe of more than 64 dp asks for a reply; a long press opens the menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubbleRow(
    msg: ChatMessageDto,
    album: List<ChatMessageDto>,
    role: ClusterRole,
    topGapDp: Int,
    showName: Boolean,
    showAvatar: Boolean,
    avatarPlaceholder: Boolean,
    selected: Boolean,
    selecting: Boolean,
    authToken: String,
    onRetry: (String) -> Unit,
    onReact: (String, String) -> Unit,
    onLoadLinkPreview: (String) -> Unit,
    onVotePoll: (String, String) -> Unit,
    senderName: String,
    senderAvatar: String?,
    forwardName: String,
    groupish: Boolean,
    onLongPress: () -> Unit,
    onClick: () -> Unit,
    onSwipeReply: () -> Unit = {},
    onSave: () -> Unit = {},
    onOpenMedia: (List<String>, Int) -> Unit = { _, _ -> },
    onFileClick: (ChatMessageDto) -> Unit = {},
    onForwardClick: () -> Unit = {},
    onMentionClick: (String) -> Unit = {},
    showComments: Boolean = false,
    onCommentsClick: () -> Unit = {},
    isChannel: Boolean = false,
    mediaUrl: (String) -> String = { "" },
    onToggleMedia: (ChatMessageDto) -> Unit = {},
    onLinkClick: () -> Unit = {},
    onUrlClick: (String) -> Unit = {},
    onFailClick: (() -> Unit)? = null,
    onReplyClick: () -> Unit = {},
) {
    // Channel posts never count as mine, even when this account wrote them. They sit on the start
    // side in the peer colour and show no delivery marks.
    val mine = msg.mine && !isChannel
    // A text with an address but no card yet asks for its preview once.
    LaunchedEffect(msg.id) {
        if (!msg.deleted && msg.linkKind.isBlank() && msg.fileId.isBlank() && UrlPattern.containsMatchIn(msg.text)) {
            onLoadLinkPreview(msg.id)
        }
    }
    val density = LocalDensity.current
    // This is keyed on msg.id, so a row reused for another message starts unshifted. The value is
    // in pixels and is always zero or negative.
    var dragX by remember(msg.id) { mutableFloatStateOf(0f) }
    // The swipe threshold in pixels for this screen's density. For example, 64 dp at density 3 is
    // 192 px.
    val trigger = with(density) { 64.dp.toPx() }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = topGapDp.dp)
            .pointerInput(msg.id, selecting) {
                // The pointerInput keys restart the detector when the message or the selection
                // mode changes. In selection mode nothing is detected, so a swipe can never start
                // a reply.
                if (selecting) return@pointerInput
                // A reply fires only when the drag ends at least one trigger length to the left.
                // Both end and cancel snap the bubble straight back to zero. With a 192 px trigger
                // the drag stops at -249.6 px, and any release beyond -192 px replies.
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (abs(dragX) >= trigger) onSwipeReply()
                        dragX = 0f
                    },
                    onDragCancel = { dragX = 0f },
                    onHorizontalDrag = { change, amount ->
                        // Only a leftward swipe is followed, capped a little past the trigger.
                        dragX = (dragX + amount).coerceIn(-trigger * 1.3f, 0f)
                        change.consume()
                    },
                )
            }
            .combinedClickable(onClick = onClick, onLongClick = onLongPress)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        // In selection mode a check mark leads the row, for own and incoming messages alike.
        if (selecting) {
            FwdCheck(checked = selected)
            Spacer(Modifier.width(8.dp))
        }
        // Avatars appear only for incoming messages in group-like chats. The placeholder has the
        // avatar's 34 dp width, so bubbles in a run line up with the row that shows the avatar.
        // With neither flag set, only the 6 dp gap remains.
        if (!mine && groupish) {
            when {
                showAvatar -> QilinAvatar(
                    name = senderName,
                    jid = msg.fromId.ifBlank { senderName },
                    avatarUrl = senderAvatar.orEmpty(),
                    size = 34.dp,
                    fontSize = 14.sp,
                    token = authToken,
                )
                avatarPlaceholder -> Spacer(Modifier.width(34.dp))
            }
            Spacer(Modifier.width(6.dp))
        }
        // A weighted spacer that does not fill pushes the bubble to the end, yet always leaves at
        // least 48 dp free on the far side. The matching spacer after the bubble does the same for
        // incoming rows.
        if (mine) Spacer(Modifier.weight(1f, fill = false).widthIn(min = 48.dp))
        val shape = bubbleShape(role, mine)
        // Only the bubble follows the swipe offset; the avatar and check mark stay put. Media
        // bubbles get 3 dp of padding so the album nearly fills them, and all other bubbles get 8
        // dp.
        Column(
            Modifier
                .offset { IntOffset(dragX.roundToInt(), 0) }
                .widthIn(max = 300.dp)
                .clip(shape)
                .background(if (mine) BubbleMe else PeerBubble)
                .padding(if (isAlbumOrImage(msg)) 3.dp else 8.dp),
        ) {
            // The sender name heads incoming bubbles only, and only when the caller asks for it
            // and a name is known.
            if (showName && !mine && senderName.isNotBlank()) {
                Text(
                    senderName,
                    color = LinkBlue,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
                )
            }
            // The forward header is tappable and runs onForwardClick.
            if (forwardName.isNotBlank()) {
                Text(
                    "转发自 $forwardName",
                    color = LinkBlue,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.clickable(onClick = onForwardClick).padding(start = 4.dp, bottom = 2.dp),
                )
            }
            // A quote is drawn whenever the message points at another one, even if the quoted name
            // and body are blank, because ReplyQuote falls back for both.
            if (msg.replyToId.isNotBlank()) {
                ReplyQuote(msg, onReplyClick)
            }
            BubbleContent(
                msg, album, authToken, mediaUrl, onOpenMedia, onFileClick, onToggleMedia, onLinkClick,
                onUrlClick, onMentionClick, onSave,
            )
            BubbleFooter(msg, mine, isChannel, onRetry, onFailClick)
            // When showComments is set, a full-width comments link ends the bubble. It shows the
            // count when it is above zero and a plain label otherwise.
            if (showComments) {
                Text(
                    if (msg.commentCount > 0) "${msg.commentCount} 条评论" else "评论",
                    color = LinkBlue,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onCommentsClick)
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                )
            }
        }
        if (!mine) Spacer(Modifier.weight(1f, fill = false).widthIn(min = 48.dp))
    }
}

/** Matches web addresses in message text. */
private val UrlPattern = Regex("https?://[^\\s]+")

/** Matches @mentions in message text. */
private val MentionPattern = Regex("@[\\w.\\-]{2,32}")

/**
 * True only for an image or video message that is not deleted and still has a file. It decides the
 * tight bubble padding.
 */
private fun isAlbumOrImage(msg: ChatMessageDto): Boolean =
    !msg.deleted && (msg.mediaKind == "image" || msg.mediaKind == "video") && msg.fileId.isNotBlank()

/** Corner rounding by the bubble's place in its run: the tail side is tighter inside a run. */
private fun bubbleShape(role: ClusterRole, mine: Boolean): RoundedCornerShape {
    val big = 16.dp
    val small = 5.dp
    // top means another bubble of the run sits above this one, and bottom means one sits below.
    // Those corners on the tail side shrink to 5 dp. Any role other than First, Middle or Last
    // keeps all four corners at 16 dp.
    val top = role == ClusterRole.Middle || role == ClusterRole.Last
    val bottom = role == ClusterRole.First || role == ClusterRole.Middle
    // Own bubbles tighten the end-side corners and incoming bubbles the start-side ones. For
    // example, an own Middle bubble gets 5 dp at topEnd and bottomEnd, while an incoming First
    // bubble gets 5 dp only at bottomStart.
    return if (mine) {
        RoundedCornerShape(topStart = big, topEnd = if (top) small else big, bottomEnd = if (bottom) small else big, bottomStart = big)
    } else {
        RoundedCornerShape(topStart = if (top) small else big, topEnd = big, bottomEnd = big, bottomStart = if (bottom) small else big)
    }
}

@Composable
private fun ReplyQuote(msg: ChatMessageDto, onClick: () -> Unit) {
    // A tappable strip with a 3 dp accent bar, the quoted sender, and one line of the quoted body;
    // tapping runs onReplyClick.
    Row(
        Modifier
            .padding(bottom = 4.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0x14000000))
            .clickable(onClick = onClick)
            .padding(end = 8.dp),
    ) {
        Box(Modifier.width(3.dp).height(36.dp).background(LinkBlue))
        Column(Modifier.padding(start = 6.dp, top = 2.dp, bottom = 2.dp)) {
            // The name falls back to the part of replyToJid before '@', and the body falls back to
            // a generic label when blank.
            Text(
                msg.replyToName.ifBlank { msg.replyToJid.substringBefore("@") },
                color = LinkBlue,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                msg.replyToBody.ifBlank { "消息" },
                color = textPrimary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun BubbleContent(
    msg: ChatMessageDto,
    album: List<ChatMessageDto>,
    authToken: String,
    mediaUrl: (String) -> String,
    onOpenMedia: (List<String>, Int) -> Unit,
    onFileClick: (ChatMessageDto) -> Unit,
    onToggleMedia: (ChatMessageDto) -> Unit,
    onLinkClick: () -> Unit,
    onUrlClick: (String) -> Unit,
    onMentionClick: (String) -> Unit,
    onSave: () -> Unit,
) {
    // A deleted message shows only the italic notice. No media, link card or text is drawn.
    if (msg.deleted) {
        Text("消息已删除", color = HintGray, fontSize = 14.sp, fontStyle = FontStyle.Italic)
        return
    }
    // The caption is the message's own caption when set. Otherwise it is the text, but only for
    // plain text, kindless messages and call records, so a media message without a caption has an
    // empty caption.
    val caption = msg.caption.ifBlank { if (msg.mediaKind == "text" || msg.mediaKind.isBlank() || msg.isCall) msg.text else "" }
    // A call record carries voice/video as its kind: it shows its result and length, not a media body.
    if (msg.isCall) {
        // The call line is the caption followed by the StanzaFields duration label when the
        // duration is above zero. The early return skips any media body, link card and linkified
        // text.
        Text(
            if (msg.durationMs > 0) "$caption ${im.qilin.app.data.StanzaFields.callDurationLabel(msg.durationMs)}" else caption,
            color = textPrimary,
            fontSize = 15.sp,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        )
        return
    }
    // Kinds outside these groups draw no body here and rely on the text below.
    when (msg.mediaKind) {
        "image", "video" -> {
            // A message outside any album is shown as an album of one. Tapping a cell passes every
            // member id and the tapped index to onOpenMedia.
            val members = album.ifEmpty { listOf(msg) }
            AlbumGrid(members, authToken, mediaUrl) { index -> onOpenMedia(members.map { it.id }, index) }
            Text(
                "保存",
                color = LinkBlue,
                fontSize = 12.sp,
                modifier = Modifier.clickable(onClick = onSave).padding(horizontal = 6.dp, vertical = 4.dp),
            )
        }
        "voice" -> VoiceBody(msg, onToggleMedia)
        "audio" -> MusicBody(msg, onToggleMedia)
        "file" -> FileBody(msg, onFileClick)
    }
    // The link card needs both a kind and a URL. It comes after the media body and before the
    // text.
    if (msg.linkKind.isNotBlank() && msg.linkUrl.isNotBlank()) {
        LinkCardBody(msg, authToken, onLinkClick)
    }
    // For media kinds only the explicit caption is shown as text, so msg.text never appears under
    // a picture, voice note, song or file. For other kinds the computed caption is used, or
    // msg.text when that is blank.
    val body = if (msg.mediaKind == "image" || msg.mediaKind == "video" || msg.mediaKind == "voice" ||
        msg.mediaKind == "audio" || msg.mediaKind == "file"
    ) msg.caption else caption.ifBlank { msg.text }
    if (body.isNotBlank()) {
        Text(
            linkified(body, onUrlClick, onMentionClick),
            color = textPrimary,
            fontSize = 15.sp,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        )
    }
}

/** Text with clickable addresses and @mentions. */
private fun linkified(text: String, onUrlClick: (String) -> Unit, onMentionClick: (String) -> Unit): AnnotatedString {
    val style = TextLinkStyles(style = SpanStyle(color = LinkBlue))
    // Matches from both patterns are merged and sorted by start position. Each is tagged true for
    // an address and false for a mention.
    val hits = (UrlPattern.findAll(text).map { it to true } + MentionPattern.findAll(text).map { it to false })
        .sortedBy { it.first.range.first }
        .toList()
    return buildAnnotatedString {
        var at = 0
        for ((m, url) in hits) {
            if (m.range.first < at) continue
            append(text.substring(at, m.range.first))
            val value = m.value
            // The link's handler receives exactly the matched text. After the link, the cursor
            // moves past the match's last character.
            pushLink(LinkAnnotation.Clickable(value, style) { if (url) onUrlClick(value) else onMentionClick(value) })
            append(value)
            pop()
            at = m.range.last + 1
        }
        // The tail after the last link is appended. With no matches, the whole text is one plain
        // run.
        append(text.substring(at))
    }
}

@Composable
private fun MediaThumb(item: ChatMessageDto, authToken: String, mediaUrl: (String) -> String, modifier: Modifier) {
    val context = LocalContext.current
    // The thumbnail object is preferred over the full file. With neither, or when mediaUrl returns
    // blank, only the grey box is drawn.
    val objectId = item.thumbObjectId.ifBlank { item.fileId }
    Box(modifier.background(Color(0xFFDFE3E8)), contentAlignment = Alignment.Center) {
        val url = if (objectId.isBlank()) "" else mediaUrl(objectId)
        if (url.isNotBlank()) {
            // The request is rebuilt only when the url or token changes. The bearer header is
            // added only for a non-blank token.
            val request = remember(url, authToken) {
                ImageRequest.Builder(context)
                    .data(url)
                    .apply { if (authToken.isNotBlank()) addHeader("Authorization", "Bearer $authToken") }
                    .crossfade(true)
                    .build()
            }
            AsyncImage(model = request, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        // Videos get a centred play mark over the thumbnail. When the duration is known, they also
        // get a time badge in the top-start corner.
        if (item.mediaKind == "video") {
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(Color(0x99000000)),
                contentAlignment = Alignment.Center,
            ) {
                Image(painterResource(R.drawable.ic_music_play), null, Modifier.size(18.dp), colorFilter = ColorFilter.tint(Color.White))
            }
            if (item.durationMs > 0) {
                Text(
                    lightboxFormatTime(item.durationMs),
                    color = Color.White,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .background(Color(0x99000000), RoundedCornerShape(8.dp))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                )
            }
        }
    }
}

/** An album laid out by [AlbumGroupedLayout]; one item keeps its own aspect ratio. */
@Composable
private fun AlbumGrid(items: List<ChatMessageDto>, authToken: String, mediaUrl: (String) -> String, onOpen: (Int) -> Unit) {
    // Each item's aspect ratio comes from its stored size, or 1 when either side is unknown. For
    // example, 1920×1080 gives about 1.78.
    val ratios = items.map { if (it.width > 0 && it.height > 0) it.width.toFloat() / it.height else 1f }
    // The layout is keyed by the ratio list, so it is recomputed only when the ratios change by
    // value.
    val layout = remember(ratios) { AlbumGroupedLayout.calculate(ratios) }
    // The album is always 260 dp wide, and its height follows the layout's group aspect.
    BoxWithConstraints(
        Modifier
            .width(260.dp)
            .aspectRatio(layout.groupAspect)
            .clip(RoundedCornerShape(13.dp)),
    ) {
        val w = maxWidth
        val h = maxHeight
        // Cell positions and sizes are multiplied by the box size, so they act as fractions of it.
        // Each size loses 1 dp to leave a seam, and a cell whose index has no item is skipped.
        for (cell in layout.cells) {
            val item = items.getOrNull(cell.index) ?: continue
            MediaThumb(
                item, authToken, mediaUrl,
                Modifier
                    .offset(x = w * cell.left, y = h * cell.top)
                    .size(width = w * cell.width - 1.dp, height = h * cell.height - 1.dp)
                    .clickable { onOpen(cell.index) },
            )
        }
    }
}

@Composable
private fun PlayButton(playing: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape).background(LinkBlue).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The pause icon shows while this message is playing, and the play icon otherwise.
        Image(
            painterResource(if (playing) R.drawable.ic_music_pause else R.drawable.ic_music_play),
            null,
            Modifier.size(18.dp),
            colorFilter = ColorFilter.tint(Color.White),
        )
    }
}

@Composable
private fun VoiceBody(msg: ChatMessageDto, onToggleMedia: (ChatMessageDto) -> Unit) {
    // MediaPlayerHolder holds a single playing id. This note counts as current only when that id
    // is its own, and it shows progress only then.
    val current = MediaPlayerHolder.playingId == msg.id
    val playing = current && MediaPlayerHolder.isPlaying
    // The waveform is read as a comma-separated list, and entries that are not integers are
    // dropped.
    val peaks = remember(msg.waveform) { msg.waveform.split(',').mapNotNull { it.trim().toIntOrNull() } }
    val progress = if (current) MediaPlayerHolder.progress else 0f
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(2.dp)) {
        PlayButton(playing) { onToggleMedia(msg) }
        Spacer(Modifier.width(8.dp))
        Column {
            Row(Modifier.height(22.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // With no usable peaks, 24 equal bars are drawn; otherwise at most the first 40
                // peaks are shown.
                val bars = if (peaks.isEmpty()) List(24) { 4 } else peaks.take(40)
                // The tallest bar sets the scale. The floor of 1 keeps an all-zero waveform from
                // dividing by zero.
                val top = (bars.maxOrNull() ?: 1).coerceAtLeast(1)
                // Bar heights run from 3 dp to 22 dp, the row's height; for example, v = 5 with
                // top = 10 gives 12.5 dp. A bar is coloured once its start fraction is below
                // progress, so a progress of 0.5 over 40 bars colours bars 0 to 19.
                bars.forEachIndexed { i, v ->
                    val done = bars.size > 0 && i.toFloat() / bars.size < progress
                    Box(
                        Modifier
                            .width(2.dp)
                            .height((3 + 19f * v / top).dp)
                            .background(if (done) LinkBlue else Color(0xFFA9B8C8), RoundedCornerShape(1.dp)),
                    )
                }
            }
            Text(lightboxFormatTime(msg.durationMs), color = HintGray, fontSize = 11.sp)
        }
    }
}

@Composable
private fun MusicBody(msg: ChatMessageDto, onToggleMedia: (ChatMessageDto) -> Unit) {
    val playing = MediaPlayerHolder.playingId == msg.id && MediaPlayerHolder.isPlaying
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(2.dp).widthIn(min = 200.dp)) {
        PlayButton(playing) { onToggleMedia(msg) }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f, fill = false)) {
            // The title falls back to the file name, then to a generic label.
            Text(msg.title.ifBlank { msg.fileName }.ifBlank { "音乐" }, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The subtitle joins artist and duration with " · " and leaves out blank parts; a zero
            // duration is left out.
            val sub = listOf(msg.artist, lightboxFormatTime(msg.durationMs).takeIf { msg.durationMs > 0 }.orEmpty()).filter { it.isNotBlank() }.joinToString(" · ")
            if (sub.isNotBlank()) Text(sub, color = HintGray, fontSize = 12.sp, maxLines = 1)
        }
    }
}

@Composable
private fun FileBody(msg: ChatMessageDto, onFileClick: (ChatMessageDto) -> Unit) {
    // fileBadge picks the tile colour and icon from the file name and MIME type.
    val badge = fileBadge(msg.fileName, msg.mime)
    Row(
        Modifier.padding(2.dp).widthIn(min = 200.dp).clickable { onFileClick(msg) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(badge.color), contentAlignment = Alignment.Center) {
            Image(painterResource(badge.icon), null, Modifier.size(24.dp), colorFilter = ColorFilter.tint(Color.White))
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f, fill = false)) {
            Text(msg.fileName.ifBlank { "文件" }, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The extension is the text after the last dot, in upper case. A name without a dot
            // gives an empty extension, which is then left out.
            val ext = msg.fileName.substringAfterLast('.', "").uppercase(Locale.ROOT)
            // The size is rounded to the nearest KB, with a minimum of 1. For example, 100 bytes
            // gives 1 KB, 1535 gives 1 KB and 1536 gives 2 KB. A zero size leaves only the
            // extension.
            val detail = listOf(if (msg.size > 0) "${maxOf(1L, (msg.size + 512) / 1024)} KB" else "", ext).filter { it.isNotBlank() }.joinToString(" · ")
            if (detail.isNotBlank()) Text(detail, color = HintGray, fontSize = 12.sp, maxLines = 1)
        }
    }
}

@Composable
private fun LinkCardBody(msg: ChatMessageDto, authToken: String, onLinkClick: () -> Unit) {
    Row(
        Modifier
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0x0F000000))
            .clickable(onClick = onLinkClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An avatar is shown when the preview has an image, and always for group and channel
        // links, even without an image url.
        if (msg.linkAvatar.isNotBlank() || msg.linkKind == "group" || msg.linkKind == "channel") {
            QilinAvatar(name = msg.linkSiteName.ifBlank { msg.title }, avatarUrl = msg.linkAvatar, size = 40.dp, fontSize = 16.sp, token = authToken)
            Spacer(Modifier.width(8.dp))
        }
        Column(Modifier.weight(1f, fill = false)) {
            // The heading falls back from the site name to the title, then to the bare URL.
            val head = msg.linkSiteName.ifBlank { msg.title }.ifBlank { msg.linkUrl }
            Text(head, color = LinkBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A count is added only when it matches the link kind and is above zero. It is joined
            // to the about text and capped at three lines.
            val count = when {
                msg.linkKind == "channel" && msg.linkSubscriberCount > 0 -> "${msg.linkSubscriberCount} 位订阅者"
                msg.linkKind == "group" && msg.linkMemberCount > 0 -> "${msg.linkMemberCount} 位成员"
                else -> ""
            }
            val about = listOf(msg.linkAbout, count).filter { it.isNotBlank() }.joinToString(" · ")
            if (about.isNotBlank()) Text(about, color = textPrimary, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun ColumnScope.BubbleFooter(msg: ChatMessageDto, mine: Boolean, isChannel: Boolean, onRetry: (String) -> Unit, onFailClick: (() -> Unit)?) {
    // The ColumnScope receiver is what lets the footer align to the end of the bubble.
    Row(
        Modifier.padding(start = 4.dp, end = 2.dp, top = 1.dp).align(Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The view count appears only in channels and only when it is above zero.
        if (isChannel && msg.views > 0) Text("${msg.views} 次浏览", color = HintGray, fontSize = 11.sp)
        if (msg.edited && !msg.deleted) Text("已编辑", color = HintGray, fontSize = 11.sp)
        Text(timeOf(msg.createdAt), color = HintGray, fontSize = 11.sp)
        // Status marks are drawn only for own messages. A failure outranks displayed, displayed
        // outranks delivered, and anything else shows an ellipsis as pending.
        if (mine) {
            when {
                // Tapping the failed mark runs onFailClick when it is given. onRetry with the
                // message id runs only when onFailClick is null, because invoke yields a non-null
                // Unit.
                msg.sendFailed -> Box(
                    Modifier
                        .size(16.dp)
                        .clip(CircleShape)
                        .background(Danger)
                        .clickable { onFailClick?.invoke() ?: onRetry(msg.id) },
                    contentAlignment = Alignment.Center,
                ) { Text("!", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                msg.isDisplayed -> ReceiptTicks(read = true)
                msg.isDelivered -> ReceiptTicks(read = false)
                else -> Text("…", color = HintGray, fontSize = 11.sp)
            }
        }
    }
}

/** Hour and minute of a stamp in the local zone ("" when it cannot be read). */
private fun timeOf(iso: String): String {
    // The list formatter's result is used when it already has the HH:mm shape (five characters
    // with a colon at index 2), such as "09:41". Otherwise the stamp is parsed as an ISO instant
    // and formatted in the system zone. If parsing throws, the list formatter's text is returned
    // unchanged.
    val full = DialogList.formatListTime(iso)
    if (full.length == 5 && full[2] == ':') return full
    return runCatching {
        val t = java.time.Instant.parse(iso).atZone(java.time.ZoneId.systemDefault()).toLocalTime()
        String.format(Locale.getDefault(), "%02d:%02d", t.hour, t.minute)
    }.getOrDefault(full)
}
