/*
 * Shows chat images and videos full-screen in a dialog that pages horizontally between the items
 * of one album. Messages are first mapped to lightbox items, and then the pager renders either an
 * image page or a video page for each item. Each page first peeks the local cache, then fetches
 * the thumbnail and the full file through fetchMedia, passing a progress callback and a cancel
 * check read from a per-page AtomicBoolean. A missing object is reported through onMissing, and a
 * video on the current page also bumps a counter that shows a short hint. Each video page owns an
 * ExoPlayer that plays only while its page is current and drives a custom bottom bar with polled
 * position and scrubbing.
 */
package im.qilin.app.ui

import android.net.Uri
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.MediaFetch
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

/**
 * Returns null for any kind other than "image" or "video", and when neither a file id nor a
 * thumbnail id is present, so such messages never become pages.
 */
fun ChatMessageDto.toLightboxItem(): LightboxItem? {
    if (mediaKind != "image" && mediaKind != "video") return null
    if (fileId.isNullOrBlank() && thumbObjectId.isNullOrBlank()) return null
    return LightboxItem(
        id = id,
        kind = mediaKind,
        fileId = fileId,
        thumbObjectId = thumbObjectId,
        mime = mime
    )
}

/** 单图传单项；多图传完整相册（含当前格），点同相册内图片可左右滑。 */
fun lightboxItemsFrom(msg: ChatMessageDto, album: List<ChatMessageDto>): List<LightboxItem> {
    // An album of zero or one entries falls back to the clicked message alone. mapNotNull drops
    // non-media entries, so for a three-message album with one text message the result has two
    // items.
    val source = if (album.size <= 1) listOf(msg) else album
    return source.mapNotNull { it.toLightboxItem() }
}

/**
 * The default fetchMedia ignores the progress and cancel callbacks and only maps resolveCached: a
 * file becomes Ready and null becomes Failed.
 */
@Composable
fun MediaLightbox(
    items: List<LightboxItem>,
    start: Int,
    authToken: String?,
    mediaUrl: (String) -> String,
    resolveCached: suspend (String) -> File?,
    peekCached: (String) -> File? = { null },
    fetchMedia: suspend (String, (Float) -> Unit, () -> Boolean) -> MediaFetch = { id, _, _ ->
        resolveCached(id)?.let { MediaFetch.Ready(it) } ?: MediaFetch.Failed
    },
    onMissing: (String) -> Unit = {},
    onDismiss: () -> Unit
) {
    // The guard is needed because with no items lastIndex is -1, and coerceIn(0, -1) would throw.
    if (items.isEmpty()) return
    // Clamps an out-of-range start, e.g. start 5 with three items opens page 2, and start -1 opens
    // page 0.
    val startIndex = start.coerceIn(0, items.lastIndex)
    var showCleaned by remember { mutableStateOf(false) }
    // Counter rather than boolean so every report restarts the effect below, even while the hint
    // is already shown.
    var cleanedKey by remember { mutableIntStateOf(0) }
    // A new key cancels the running delay, so the hint stays for 1.8 seconds after the latest
    // report. Key 0 is the initial value and shows nothing.
    LaunchedEffect(cleanedKey) {
        if (cleanedKey == 0) return@LaunchedEffect
        showCleaned = true
        delay(1_800)
        showCleaned = false
    }
    // Blank object ids are ignored entirely. The hint is raised only when the caller passes
    // showHint true.
    val reportMissing: (String, Boolean) -> Unit = { objectId, showHint ->
        if (objectId.isNotBlank()) onMissing(objectId)
        if (showHint && objectId.isNotBlank()) cleanedKey++
    }
    // usePlatformDefaultWidth false lets the dialog span the full screen, and
    // decorFitsSystemWindows false draws under the system bars, which is why the overlays below
    // pad for the status and navigation bars themselves.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Back presses inside the dialog content also route to onDismiss.
        BackHandler(onBack = onDismiss)
        // pageCount is a lambda, so it reads items.size each time the pager asks.
        val pagerState = rememberPagerState(initialPage = startIndex, pageCount = { items.size })
        // A tap on the black backdrop closes the lightbox.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) }
        ) {
            // beyondViewportPageCount 1 keeps one neighbour on each side composed, so their loads
            // start early and neighbouring video pages hold their own paused players.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                beyondViewportPageCount = 1,
                pageContent = { page ->
                    val item = items[page]
                    val isVideo = item.isVideo
                    if (isVideo) {
                        // active is true only for the current page. The hint is requested only
                        // when this page is current, so a preloaded neighbour that turns out
                        // missing does not flash it.
                        LightboxVideoPage(
                            item = item,
                            active = pagerState.currentPage == page,
                            authToken = authToken,
                            mediaUrl = mediaUrl,
                            peekCached = peekCached,
                            fetchMedia = fetchMedia,
                            onMissing = { reportMissing(it, pagerState.currentPage == page) }
                        )
                    } else {
                        // Image pages never raise the hint, because they show their own text when
                        // nothing can be displayed.
                        LightboxImagePage(
                            item = item,
                            peekCached = peekCached,
                            fetchMedia = fetchMedia,
                            onMissing = { reportMissing(it, false) }
                        )
                    }
                }
            )
            // The page counter is 1-based for display, e.g. page index 1 of 5 reads "2 / 5".
            if (items.size > 1) {
                Text(
                    text = "${pagerState.currentPage + 1} / ${items.size}",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 14.sp,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(top = 12.dp)
                )
            }
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(12.dp)
                    .size(40.dp)
                    .background(Color.White.copy(alpha = 0.18f), CircleShape)
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Outlined.Close, contentDescription = "关闭", Modifier.size(22.dp), tint = Color.White)
            }
            if (showCleaned) {
                // Places the hint 28dp above the navigation bar, since the dialog draws under it.
                val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                Text(
                    text = "原文件已被清理",
                    color = Color.White,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = navBottom + 28.dp)
                        .background(Color(0xCC222222), RoundedCornerShape(8.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                )
            }
        }
    }
}

@Composable
internal fun LightboxImagePage(
    item: LightboxItem,
    peekCached: (String) -> File?,
    fetchMedia: suspend (String, (Float) -> Unit, () -> Boolean) -> MediaFetch,
    onMissing: (String) -> Unit
) {
    // Each state is keyed on the ids it depends on, so a page reused for a different item starts
    // fresh.
    var localFull by remember(item.fileId) { mutableStateOf<File?>(null) }
    var localThumb by remember(item.thumbObjectId) { mutableStateOf<File?>(null) }
    var failed by remember(item.id) { mutableStateOf(false) }
    var progress by remember(item.id) { mutableFloatStateOf(0f) }
    var loading by remember(item.id) { mutableStateOf(false) }
    // Shared by the fetch calls, which poll it through their cancel lambda, and by the load ring,
    // which sets it.
    val cancelled = remember(item.id) { AtomicBoolean(false) }
    // Order matters: peek both caches, stop if the full file is present, otherwise fetch the
    // thumbnail first so something appears while the full file downloads.
    LaunchedEffect(item.fileId, item.thumbObjectId) {
        cancelled.set(false)
        failed = false
        progress = 0f
        localFull = item.fileId.takeIf { it.isNotBlank() }?.let { peekCached(it) }
        // A thumbnail id equal to the file id is skipped, because that object is already covered
        // by the full-file lookup.
        localThumb = item.thumbObjectId.takeIf { it.isNotBlank() && it != item.fileId }?.let { peekCached(it) }
        // Returns before loading is set, so a cached full image never shows the ring.
        if (localFull != null) return@LaunchedEffect
        if (localThumb == null && item.thumbObjectId.isNotBlank() && item.thumbObjectId != item.fileId) {
            // Thumbnail progress is discarded, so only the full download drives the ring.
            val t = fetchMedia(item.thumbObjectId, {}, { cancelled.get() })
            if (t is MediaFetch.Ready) localThumb = t.file
        }
        val fileId = item.fileId
        // With no full file id the page has nothing more to fetch, and it fails only if no
        // thumbnail was found either.
        if (fileId.isBlank()) {
            failed = localThumb == null
            return@LaunchedEffect
        }
        loading = true
        progress = 0f
        // Missing marks failure only when there is no thumbnail, and still reports the id. Any
        // other result marks failure only when no file at all is available.
        when (val full = fetchMedia(fileId, { progress = it }, { cancelled.get() })) {
            is MediaFetch.Ready -> localFull = full.file
            is MediaFetch.Missing -> {
                failed = localThumb == null
                onMissing(fileId)
            }
            else -> failed = localFull == null && localThumb == null
        }
        loading = false
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The full image is preferred, and the thumbnail stands in until or unless the full image
        // arrives.
        val modelFile = localFull ?: localThumb
        when {
            modelFile != null -> AsyncImage(
                model = modelFile,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            // Reached only when no file is available, because the first branch wins whenever one
            // is.
            failed -> Text("原文件已被清理", color = Color.White, fontSize = 16.sp)
        }
        if (loading) {
            // Cancelling only sets the flag, and the running fetch sees it through the lambda
            // passed to fetchMedia.
            MediaLoadRing(progress = progress, onCancel = { cancelled.set(true) })
        }
    }
}

@Composable
internal fun LightboxVideoPage(
    item: LightboxItem,
    active: Boolean,
    authToken: String?,
    mediaUrl: (String) -> String,
    peekCached: (String) -> File?,
    fetchMedia: suspend (String, (Float) -> Unit, () -> Boolean) -> MediaFetch,
    onMissing: (String) -> Unit
) {
    val context = LocalContext.current
    var localFile by remember(item.fileId) { mutableStateOf<File?>(null) }
    var loading by remember(item.id) { mutableStateOf(true) }
    var missing by remember(item.id) { mutableStateOf(false) }
    var thumbFile by remember(item.thumbObjectId) { mutableStateOf<File?>(null) }
    var progress by remember(item.id) { mutableFloatStateOf(0f) }
    val cancelled = remember(item.id) { AtomicBoolean(false) }
    var controlsVisible by remember(item.id) { mutableStateOf(true) }
    var playing by remember { mutableStateOf(false) }
    var muted by remember { mutableStateOf(false) }
    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    var scrubbing by remember { mutableStateOf(false) }
    var scrubPos by remember { mutableFloatStateOf(0f) }
    // Rebuilt when the token changes. A Bearer header is added to HTTP requests only for a
    // non-blank token, and DefaultDataSource serves file URIs itself while handing network URIs to
    // the HTTP factory.
    val dataSourceFactory = remember(authToken) {
        val http = DefaultHttpDataSource.Factory().apply {
            if (!authToken.isNullOrBlank()) {
                setDefaultRequestProperties(mapOf("Authorization" to "Bearer $authToken"))
            }
        }
        DefaultDataSource.Factory(context, http)
    }
    // Created once per page composition with the factory current at that time. playWhenReady
    // starts false so nothing plays until the activation effect below turns it on.
    val player = remember {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
            .apply {
                repeatMode = Player.REPEAT_MODE_OFF
                playWhenReady = false
            }
    }
    // Releases the player when the page leaves composition, e.g. when it falls more than one page
    // from the current one.
    DisposableEffect(player) {
        onDispose { player.release() }
    }
    // Load sequence: peek both caches, fetch the thumbnail if it was not cached, then fetch the
    // full file if it was not cached.
    LaunchedEffect(item.fileId, item.thumbObjectId) {
        cancelled.set(false)
        loading = true
        missing = false
        progress = 0f
        thumbFile = item.thumbObjectId.takeIf { it.isNotBlank() }?.let { peekCached(it) }
        localFile = item.fileId.takeIf { it.isNotBlank() }?.let { peekCached(it) }
        if (thumbFile == null && item.thumbObjectId.isNotBlank()) {
            val th = fetchMedia(item.thumbObjectId, {}, { cancelled.get() })
            if (th is MediaFetch.Ready) thumbFile = th.file
        }
        if (localFile == null && item.fileId.isNotBlank()) {
            // Missing marks the page missing and reports the id. Cancelled leaves the state as is,
            // so the page falls through to streaming. Failed marks the page missing only when no
            // file and no thumbnail exist.
            when (val full = fetchMedia(item.fileId, { progress = it }, { cancelled.get() })) {
                is MediaFetch.Ready -> localFile = full.file
                is MediaFetch.Missing -> {
                    missing = true
                    onMissing(item.fileId)
                }
                is MediaFetch.Cancelled -> Unit
                MediaFetch.Failed -> missing = localFile == null && thumbFile == null
            }
        }
        if (localFile == null) {
            // With a blank file id the page counts as missing only when there is also no
            // thumbnail.
            if (item.fileId.isBlank()) missing = thumbFile == null
        }
        // Cleared on every path, which moves rendering from the ring to the player, or to the
        // cover if missing was set.
        loading = false
    }
    DisposableEffect(Unit) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                val code = error.errorCode
                // A not-found file or a bad HTTP status during playback switches the page to the
                // cover view.
                if (code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ||
                    code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                ) {
                    missing = true
                }
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // Rerun when the page becomes current or stops being current, and when the local file or
    // source details change. A file that finishes downloading while the stream plays therefore
    // replaces the stream.
    LaunchedEffect(active, localFile, item.fileId, item.mime, authToken) {
        if (!active) {
            player.pause()
            return@LaunchedEffect
        }
        // The local file wins over the remote URL. For example, after a cancelled download
        // localFile stays null and the video streams from mediaUrl(fileId).
        val uri = when {
            localFile != null -> Uri.fromFile(localFile!!)
            item.fileId.isNotBlank() -> Uri.parse(mediaUrl(item.fileId))
            else -> null
        }
        if (uri == null) {
            missing = true
            return@LaunchedEffect
        }
        missing = false
        // A blank mime falls back to "video/mp4".
        val mime = item.mime.ifBlank { "video/mp4" }
        player.setMediaItem(MediaItem.Builder().setUri(uri).setMimeType(mime).build())
        player.prepare()
        // setMediaItem replaces any earlier item, and prepare plus playWhenReady starts playback
        // once buffered.
        player.playWhenReady = true
    }
    // Mirrors the player into Compose state. Duration is clamped because the player reports a
    // negative unset value until the length is known.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { playing = isPlaying }
            override fun onPlaybackStateChanged(s: Int) {
                if (s == Player.STATE_READY) durationMs = player.duration.coerceAtLeast(0L)
            }
        }
        player.addListener(listener)
        playing = player.isPlaying
        durationMs = player.duration.coerceAtLeast(0L)
        onDispose { player.removeListener(listener) }
    }
    // Polls the position every 200ms while the page is active. Keying on playing restarts the
    // loop, and it stops during scrubbing so the bar shows the drag position instead.
    LaunchedEffect(active, playing, scrubbing) {
        while (active && !scrubbing) {
            positionMs = player.currentPosition.coerceAtLeast(0L)
            val d = player.duration
            // Only a positive duration overwrites the stored one, so an unknown length does not
            // reset it to zero.
            if (d > 0) durationMs = d
            delay(200)
        }
    }
    // Hides the controls 3 seconds after they are shown, but only while the video plays. Pausing,
    // scrubbing or toggling restarts or cancels the timer.
    LaunchedEffect(controlsVisible, playing, scrubbing, active) {
        if (!active || !controlsVisible || !playing || scrubbing) return@LaunchedEffect
        delay(3_000)
        controlsVisible = false
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when {
            missing -> {
                // Prefers the cached thumbnail. Otherwise the cover is requested from the server
                // with the Bearer header, and only when a token exists.
                val coverModel = thumbFile ?: item.thumbObjectId.takeIf { it.isNotBlank() && !authToken.isNullOrBlank() }?.let { objectId ->
                    ImageRequest.Builder(context)
                        .data(mediaUrl(objectId))
                        .addHeader("Authorization", "Bearer $authToken")
                        .build()
                }
                when {
                    coverModel != null -> AsyncImage(
                        model = coverModel,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                    else -> Text("原文件已被清理", color = Color.White, fontSize = 16.sp)
                }
            }
            // The ring is shown only while no local file is known, so a video already in the cache
            // goes straight to the player.
            loading && localFile == null -> {
                thumbFile?.let { thumb ->
                    AsyncImage(
                        model = thumb,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
                MediaLoadRing(progress = progress, onCancel = { cancelled.set(true) })
            }
            else -> {
                // The built-in controller is off, and a tap on the video toggles the custom bar
                // instead. update reattaches the same player after recomposition.
                AndroidView(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            detectTapGestures(onTap = { controlsVisible = !controlsVisible })
                        },
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            useController = false
                            layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                            )
                            this.player = player
                        }
                    },
                    update = { it.player = player }
                )
                if (controlsVisible) {
                    LightboxVideoBottomBar(
                        playing = playing,
                        muted = muted,
                        positionMs = if (scrubbing) scrubPos.toLong() else positionMs,
                        durationMs = durationMs,
                        onPlayPause = {
                            if (player.isPlaying) player.pause() else {
                                // Rewinds first at the ended state, so pressing play after the
                                // video finishes restarts it from the beginning.
                                if (player.playbackState == Player.STATE_ENDED) player.seekTo(0L)
                                player.play()
                            }
                            controlsVisible = true
                        },
                        onToggleMute = {
                            muted = !muted
                            player.volume = if (muted) 0f else 1f
                            controlsVisible = true
                        },
                        onScrubStart = {
                            if (!scrubbing) {
                                // onScrubStart runs on every slider change, so this guard seeds
                                // scrubPos from the current position only once per drag.
                                scrubbing = true
                                scrubPos = positionMs.toFloat()
                            }
                        },
                        onScrubChange = { scrubPos = it },
                        onScrubEnd = {
                            if (scrubbing) {
                                // Seeks once when the drag ends. positionMs is set at once so the
                                // bar does not jump back before the next poll.
                                player.seekTo(scrubPos.toLong().coerceAtLeast(0L))
                                positionMs = scrubPos.toLong()
                                scrubbing = false
                                controlsVisible = true
                            }
                        },
                        modifier = Modifier.align(Alignment.BottomCenter)
                    )
                }
            }
        }
    }
}

@Composable
private fun LightboxVideoBottomBar(
    playing: Boolean,
    muted: Boolean,
    positionMs: Long,
    durationMs: Long,
    onPlayPause: () -> Unit,
    onToggleMute: () -> Unit,
    onScrubStart: () -> Unit,
    onScrubChange: (Float) -> Unit,
    onScrubEnd: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Clamps the duration to at least 1 so the slider range is never empty. With an unknown
    // length, for example, the range is 0..1 and the position is clamped into it.
    val dur = durationMs.coerceAtLeast(0L).toFloat().coerceAtLeast(1f)
    val pos = positionMs.toFloat().coerceIn(0f, dur)
    val barInteraction = remember { MutableInteractionSource() }
    val extraBottom = 48.dp
    // Bottom padding is the navigation bar inset or 48dp, whichever is larger.
    val bottomInset = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        extraBottom
    )
    // The clickable with no indication and an empty onClick makes the whole bar a tap target, so
    // taps on its empty areas do not toggle the controls or close the lightbox.
    Column(
        modifier
            .fillMaxWidth()
            .background(Color(0xCC000000))
            .padding(bottom = bottomInset)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .clickable(
                interactionSource = barInteraction,
                indication = null,
                onClick = {}
            )
    ) {
        // Each value change first signals the start of a drag, which the caller dedupes, then
        // passes the new value. Releasing the slider ends the scrub.
        Slider(
            value = pos,
            onValueChange = {
                onScrubStart()
                onScrubChange(it)
            },
            valueRange = 0f..dur,
            onValueChangeFinished = onScrubEnd,
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp),
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = Color.White,
                inactiveTrackColor = Color.White.copy(alpha = 0.35f)
            )
        )
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onPlayPause, modifier = Modifier.size(44.dp)) {
                    Icon(
                        if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (playing) "暂停" else "播放",
                        modifier = Modifier.size(26.dp),
                        tint = Color.White
                    )
                }
                Spacer(Modifier.width(4.dp))
                // While scrubbing the caller passes the drag position, so the time label follows
                // the thumb.
                Text(
                    "${lightboxFormatTime(positionMs)} / ${lightboxFormatTime(durationMs)}",
                    color = Color.White,
                    fontSize = 13.sp
                )
            }
            IconButton(onClick = onToggleMute, modifier = Modifier.size(44.dp)) {
                Icon(
                    if (muted) Icons.AutoMirrored.Outlined.VolumeOff else Icons.AutoMirrored.Outlined.VolumeUp,
                    contentDescription = if (muted) "取消静音" else "静音",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * Zero or negative input shows "0:00". Minutes are not wrapped into hours: 125400 ms becomes 125 s
 * and reads "2:05", and 3725000 ms reads "62:05". Locale.US keeps the digits ASCII.
 */
internal fun lightboxFormatTime(ms: Long): String {
    if (ms <= 0L) return "0:00"
    val total = (ms / 1000).toInt()
    return String.format(Locale.US, "%d:%02d", total / 60, total % 60)
}
