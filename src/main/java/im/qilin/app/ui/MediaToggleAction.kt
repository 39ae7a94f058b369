/*
 * Turns a tap on a timeline message into a playback toggle. Each invoke launches a coroutine in
 * the given scope, looks up the cached file and media URL through the view model, and passes both
 * to MediaPlayerHolder.toggle. Audio messages play as music with a title and a one-entry queue,
 * while other media get an empty title and an empty queue.
 */
package im.qilin.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 点击媒体消息时切换播放；在给定 scope 中启动协程执行。
 */
internal class MediaToggleAction(
    private val scope: CoroutineScope,
    private val item: TimelineItem,
    private val viewModel: ChatViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // resolveCached 是 suspend 函数 → 必须 launch
        scope.launch {
            // The cast throws ClassCastException unless item is a TimelineItem.Bubble, so only
            // bubble items can use this action.
            val msg = (item as im.qilin.app.ui.TimelineItem.Bubble).msg
            val fid = msg.fileId
            // A blank fileId skips both lookups, so file and url are both passed as null.
            val cached = if (fid.isBlank()) null else viewModel.resolveCached(fid)
            val url = if (fid.isBlank()) null else viewModel.mediaUrl(fid)
            val isAudio = msg.mediaKind == "audio"
            // The title falls back from title to fileName to 音乐; for example, a blank title with
            // fileName song.mp3 gives song.mp3.
            val musicTitle = msg.title.ifBlank { msg.fileName }.ifBlank { "音乐" }
            MediaPlayerHolder.toggle(
                context = context,
                id = msg.id,
                file = cached,
                url = url,
                mime = msg.mime,
                durationMs = msg.durationMs,
                authToken = viewModel.authToken(),
                music = isAudio,
                title = if (isAudio) musicTitle else "",
                queue = if (isAudio) {
                    // The queue holds only this message and reuses the same file, url and token as
                    // the direct arguments.
                    listOf(
                        im.qilin.app.ui.MusicCue(
                            id = msg.id,
                            title = musicTitle,
                            file = cached,
                            url = url,
                            mime = msg.mime,
                            durationMs = msg.durationMs,
                            authToken = viewModel.authToken(),
                        ),
                    )
                } else {
                    emptyList()
                },
                onError = viewModel::toast,
            )
        }
    }
}
