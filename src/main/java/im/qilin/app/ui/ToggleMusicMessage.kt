/*
 * Toggles playback straight from a ChatMessageDto, using the same steps as a tap on a media
 * bubble. It resolves the cached file and URL through the view model and hands them to
 * MediaPlayerHolder.toggle. Audio plays as music with a single-item queue. It must run inside a
 * coroutine because resolveCached suspends.
 */
package im.qilin.app.ui

import android.content.Context
import im.qilin.app.data.ChatMessageDto

internal suspend fun toggleMusicMessage(
    msg: ChatMessageDto,
    viewModel: ChatViewModel,
    context: Context,
) {
    val fid = msg.fileId
    val cached = if (fid.isBlank()) null else viewModel.resolveCached(fid)
    // With a blank fileId, neither resolveCached nor mediaUrl is called, and both values stay
    // null.
    val url = if (fid.isBlank()) null else viewModel.mediaUrl(fid)
    val isAudio = msg.mediaKind == "audio"
    // Blank title and fileName both fall through to 音乐, so music always has a non-blank title.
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
            listOf(
                MusicCue(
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
        onError = { tst -> viewModel.toast(tst) },
    )
}
