/*
 * Plays at most one media item at a time through a single ExoPlayer and exposes its state as
 * Compose observable properties for the UI. toggle builds a cue and a playback queue and hands
 * them to start, which releases any previous player, builds a new one, attaches a listener and
 * starts a polling loop; step and toggleCurrent re-enter toggle using the stored queue and
 * application context. While playing, a main-looper Runnable calls publish every 50 ms to refresh
 * positionMs, progress and trackDurationMs. Listener callbacks and posted tasks check that their
 * player is still the current one, and stop resets all state.
 */
package im.qilin.app.ui

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File

/**
 * 内部媒体播放器（ExoPlayer / Media3）。
 *
 * 同一时间全局只播放一条媒体：
 * - 非音乐：播放结束后停止。
 * - 音乐：以 [MediaPlayerHolder.toggle] 的 `queue` 参数作为播放列表，
 *   播放结束自动切到下一条。
 *
 * [isPlaying]/[positionMs]/[trackDurationMs] 反映实际播放位置，
 * [onError] 用于向调用方报告播放错误。
 */
object MediaPlayerHolder {
    /**
     * The single live player, null when nothing is loaded; callbacks and posted tasks compare
     * against it by identity to drop events from players that have been replaced.
     */
    private var player: ExoPlayer? = null
    /** 当前正在播放的消息 id。 */
    var playingId by mutableStateOf<String?>(null); private set
    /**
     * Follows onIsPlayingChanged for the current player, but start sets it to true before the
     * first callback arrives.
     */
    var isPlaying by mutableStateOf(false); private set
    var trackDurationMs by mutableLongStateOf(0L); private set
    /** 是否处于暂停状态（用户暂停，或音乐列表播完停在末尾）。 */
    var paused by mutableStateOf(false); private set
    var positionMs by mutableLongStateOf(0L); private set
    /**
     * Position divided by duration, kept in 0 to 1; publish only updates it when a positive
     * duration is known, otherwise it keeps its last value.
     */
    var progress by mutableFloatStateOf(0f); private set

    // ---- 音乐播放模式状态 ----
    /** 是否为音乐模式（支持上下曲切换） */
    var musicMode by mutableStateOf(false); private set
    /** 当前播放的音乐标题 */
    var musicTitle by mutableStateOf(""); private set
    /** 音乐播放列表。 */
    var musicQueue by mutableStateOf<List<MusicCue>>(emptyList()); private set

    /**
     * Saved by start so that step, toggleCurrent and auto-advance can build new players without a
     * caller context; stop clears it, which turns those calls into no-ops.
     */
    private var appContext: Context? = null
    /**
     * Error callback from the latest start, passed on again when step, toggleCurrent or
     * auto-advance re-enter toggle or start.
     */
    private var onError: (String) -> Unit = {}
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Duration taken from the cue, used by durationOf while the player reports no duration of its
     * own.
     */
    private var knownDurationMs = 0L

    /**
     * Polling loop on the main looper that keeps the observable position fields in step with the
     * player.
     */
    private val tick = object : Runnable {
        override fun run() {
            val p = player ?: return
            publish(p)
            // 空闲或播完后不再播放，直接停节拍器。
            if (p.playbackState == Player.STATE_IDLE || p.playbackState == Player.STATE_ENDED)
                return
            // Reschedules only while playing or waiting to play, such as while buffering with
            // playWhenReady, so a paused player stops polling until onIsPlayingChanged posts it
            // again.
            if (p.isPlaying || p.playWhenReady) handler.postDelayed(this, 50L)
        }
    }

    /**
     * 切换播放：同一条且正在播放 → 暂停；同一条且已暂停 → 继续；同一条且已播完 → 重播；否则从头播放。
     *
     * @param context        用于创建播放器
     * @param id             消息 id（作为正在播放的身份标识）
     * @param music          是否为音乐消息（决定是否启用上下曲切换）
     * @param title          音乐/语音标题
     * @param queue          音乐播放列表（当 [music] 为 true 时有效）
     *
     * 音乐模式下：如果点击的条目已在 [queue] 中，则直接沿用该列表；
     *             否则将该条插到列表最前。
     */
    fun toggle(
        context: Context,
        id: String,
        file: File?,
        url: String?,
        mime: String = "",
        durationMs: Long = 0L,
        authToken: String? = null,
        music: Boolean = false,
        title: String = "",
        queue: List<MusicCue> = emptyList(),
        onError: (String) -> Unit = {},
    ) {
        val current = player
        // A second tap on the same id reuses the live player instead of rebuilding it.
        if (playingId == id && current != null) {
            if (current.playbackState == Player.STATE_ENDED) {
                // 播完停在末尾：点一下重播。
                current.seekTo(0L)
                positionMs = 0L; progress = 0f
                current.play()
            } else {
                if (current.isPlaying) current.pause()
                else current.play()
            }
            return
        }
        val actualTitle = title.ifBlank { "音乐" }
        val newCue = MusicCue(id, actualTitle, file, url, mime, durationMs, authToken)
        // For example, tapping c with queue [a, b] gives [c, a, b], tapping b keeps [a, b], and a
        // non-music item gets an empty queue, so it never auto-advances.
        val actualQueue = when {
            !music -> emptyList()
            // 音乐模式：优先使用传入的队列，保证上下曲可用。
            queue.isNotEmpty() -> {
                // 点击的条目已在队列中则直接用整个队列；否则用该条 + 队列。
                if (queue.any { it.id == id }) queue
                else listOf(newCue) + queue
            }
            else -> listOf(newCue)
        }
        start(context, newCue, actualQueue, music, onError)
    }

    /**
     * 切换当前播放项的暂停 / 播放。
     */
    fun toggleCurrent() {
        val currentId = playingId ?: return
        // Items that are not in the queue, such as non-music playback, are paused, resumed or
        // replayed directly on the player.
        val ctx = appContext ?: return
        // 从播放队列中找当前音乐。
        val cue = musicQueue.find { it.id == currentId } ?: run {
            // 不在播放队列中：直接切暂停/播放。
            val p = player ?: return
            if (p.playbackState == Player.STATE_ENDED) {
                p.seekTo(0L); positionMs = 0L; progress = 0f; p.play()
            } else if (p.isPlaying) p.pause() else p.play()
            return
        }
        // Because cue.id equals playingId, toggle normally takes its same-id branch rather than
        // restarting playback.
        toggle(
            context = ctx, id = cue.id, file = cue.file, url = cue.url,
            mime = cue.mime, durationMs = if (trackDurationMs > 0) trackDurationMs else cue.durationMs,
            authToken = cue.authToken, music = true, title = musicTitle.ifBlank { cue.title },
            queue = musicQueue, onError = onError,
        )
    }

    /**
     * 音乐模式下播放指定方向的下一条音乐（上下曲按钮专用）。
     * 仅当当前为音乐模式且存在可选方向时有效。
     */
    fun step(delta: Int) {
        if (!musicMode || delta == 0) return
        // If the current id is missing from the queue, idx is -1, so step(1) picks the first
        // entry. With [a, b, c] and b playing, step(-1) plays a, and step(1) while on c finds
        // nothing and returns.
        val idx = musicQueue.indexOfFirst { it.id == playingId }
        val target = musicQueue.getOrNull(idx + delta) ?: return
        // 复用 toggle 逻辑。
        val ctx = appContext ?: return
        toggle(
            context = ctx, id = target.id, file = target.file, url = target.url,
            mime = target.mime, durationMs = target.durationMs, authToken = target.authToken,
            music = true, title = target.title, queue = musicQueue, onError = onError,
        )
    }

    /**
     * 按比例拖拽跳转。
     * @param id 当前播放的消息 id（校验用）
     * @param ratio 目标进度（0~1）
     */
    fun seek(id: String, ratio: Float) {
        val p = player ?: return
        if (playingId != id) return
        // Uses the player's duration or falls back to the cue's; seeking does nothing when neither
        // is known.
        val duration = durationOf(p)
        if (duration <= 0L) return
        val clamped = ratio.coerceIn(0f, 1f)
        // For example, a duration of 200000 and a ratio of 0.25 give a target of 50000 ms.
        val target = (duration * clamped).toLong().coerceIn(0L, duration)
        p.seekTo(target)
        // Set right away so the UI shows the new position before the next tick.
        positionMs = target
        val stateProgress = clamped
        progress = stateProgress
    }

    /**
     * Clears onError, the context and the queue in addition to releasing the player, so later
     * auto-advance and callbacks find nothing to act on.
     */
    fun stop() {
        releasePlayer()
        onError = {}
        appContext = null
        knownDurationMs = 0L
        trackDurationMs = 0L
        playingId = null
        musicMode = false
        musicTitle = ""
        musicQueue = emptyList()
    }

    private fun start(context: Context, cue: MusicCue, queue: List<MusicCue>, music: Boolean, onError: (String) -> Unit) {
        releasePlayer()
        val source = when {
            // An existing local file takes priority over the URL.
            cue.file != null && cue.file.exists() -> Uri.fromFile(cue.file)
            !cue.url.isNullOrBlank() -> Uri.parse(cue.url)
            else -> {
                // With neither a file nor a URL, all state is reset before the error is reported.
                stop()
                onError("无法播放")
                return
            }
        }
        // Stored before the try block so later listener callbacks and re-entries report through
        // the latest caller.
        this.onError = onError
        knownDurationMs = cue.durationMs.coerceAtLeast(0L)
        trackDurationMs = knownDurationMs
        try {
            val applicationContext = context.applicationContext
            appContext = applicationContext
            // When a non-blank token is given, the Authorization header is added to every HTTP
            // request made by this data source; file URIs are served by DefaultDataSource without
            // HTTP.
            val httpFactory = DefaultHttpDataSource.Factory().apply {
                cue.authToken?.takeIf { it.isNotBlank() }?.let { token ->
                    setDefaultRequestProperties(mapOf("Authorization" to "Bearer $token"))
                }
            }
            val created = ExoPlayer.Builder(applicationContext)
                .setMediaSourceFactory(
                    DefaultMediaSourceFactory(DefaultDataSource.Factory(applicationContext, httpFactory)),
                )
                .build()
            val mediaItem = MediaItem.Builder()
                .setUri(source)
                .apply {
                    // Drops MIME parameters; for example, "audio/mpeg; codecs=x" becomes
                    // "audio/mpeg".
                    val rawMime = cue.mime.substringBefore(";").trim()
                    if (rawMime.isNotBlank()) setMimeType(rawMime)
                }
                .build()
            created.setMediaItem(mediaItem)
            created.addListener(
                object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        // Ignores events from a player that has already been replaced or released.
                        if (player !== created) return
                        this@MediaPlayerHolder.isPlaying = isPlaying
                        if (isPlaying) {
                            paused = false
                            handler.removeCallbacks(tick)
                            handler.post(tick)
                        } else if (created.playbackState == Player.STATE_READY) {
                            // 非缓冲引起的暂停：标记暂停 UI。
                            paused = true
                            handler.removeCallbacks(tick)
                            publish(created)
                        }
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (player !== created) return
                        // Only the end of playback is handled here.
                        if (playbackState != Player.STATE_ENDED) return
                        // 音乐模式：播放结束自动切下一条。
                        if (musicMode) {
                            // Looks up this cue in the current queue; if it is missing, idx is -1
                            // and next is the first entry.
                            val idx = musicQueue.indexOfFirst { it.id == cue.id }
                            val next = musicQueue.getOrNull(idx + 1)
                            val ctx = appContext
                            if (next != null && ctx != null) {
                                // 推迟到回调之后再切换。
                                handler.post {
                                    if (player !== created) return@post
                                    // A stop or another toggle between posting and running changes
                                    // player or playingId, and the switch is skipped.
                                    if (playingId != cue.id) return@post // 已停止
                                    start(ctx, next, musicQueue, true, onError)
                                }
                                return
                            }
                            // 队列已结束：停在末尾，保留当前播放项。
                            isPlaying = false
                            paused = true
                            val d = durationOf(created)
                            positionMs = d
                            if (d > 0L) {
                                progress = 1f
                                trackDurationMs = d
                            }
                            handler.removeCallbacks(tick)
                            return
                        }
                        // 非音乐模式：停止即可。
                        stop()
                    }

                    // Any playback error stops everything and reports a generic message.
                    override fun onPlayerError(error: PlaybackException) {
                        if (player !== created) return
                        stop()
                        onError("播放失败")
                    }
                },
            )
            created.prepare()
            created.play()
            // The player is only published after setup, so the listener's identity checks match
            // from this point on.
            player = created
            playingId = cue.id
            isPlaying = true
            paused = false
            progress = 0f
            positionMs = 0L
            // Non-music playback clears the queue, so step and auto-advance do nothing.
            if (music) {
                musicMode = true
                musicTitle = cue.title.ifBlank { "音乐" }
                musicQueue = queue
            } else {
                musicMode = false
                musicTitle = ""
                musicQueue = emptyList()
            }
            handler.post(tick)
        } catch (exc: Exception) {
            // Failures while building or preparing the player reset all state and report the
            // exception message.
            stop()
            onError(exc.message ?: "播放失败")
        }
    }

    /**
     * Leaves playingId and the music fields untouched; start overwrites them and stop clears them.
     * runCatching swallows release failures.
     */
    private fun releasePlayer() {
        handler.removeCallbacks(tick)
        val current = player
        player = null
        current?.let { runCatching { it.release() } }
        isPlaying = false
        paused = false
        progress = 0f
        positionMs = 0L
    }

    /**
     * Clamps the position into 0 to duration; for example, a position of 210000 with a duration of
     * 200000 gives positionMs 200000 and progress 1.
     */
    private fun publish(p: Player) {
        val duration = durationOf(p)
        val position = p.currentPosition.coerceAtLeast(0L)
            .let { if (duration > 0L) it.coerceAtMost(duration) else it }
        positionMs = position
        if (duration > 0L) {
            progress = (position.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
            trackDurationMs = duration
        }
    }

    /**
     * C.TIME_UNSET is negative, so only positive durations pass; the fallback may be 0.
     */
    private fun durationOf(p: Player): Long {
        val current = p.duration
        return if (current > 0L && current != C.TIME_UNSET) current else knownDurationMs
    }
}
