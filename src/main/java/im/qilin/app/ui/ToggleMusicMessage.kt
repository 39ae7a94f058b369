package im.qilin.app.ui

import android.content.Context
import im.qilin.app.data.ChatMessageDto

/**
 * Same toggle as MediaToggleAction, but called from an existing coroutine with the message itself,
 * so no cast is needed.
 */
private suspend fun toggleMusicMessage(
    msg: ChatMessageDto,
    viewModel: ChatViewModel,
    context: Context,
) {
    val fid = msg.fileId
    // Blank fileId means no cache lookup and no URL; both stay null.
    val cached = if (fid.isBlank()) null else viewModel.resolveCached(fid)
    val url = if (fid.isBlank()) null else viewModel.mediaUrl(fid)
    val isAudio = msg.mediaKind == "audio"
    val musicTitle = msg.title.ifBlank { msg.fileName }.ifBlank { "音乐" }
    MediaPlayerHolder.toggle(
        context = context,
        messageId = msg.id,
        cachedFile = cached,
        url = url,
        mime = msg.mime,
        durationMs = msg.durationMs,
        token = viewModel.authToken(),
        isAudio = isAudio,
        musicTitle = if (isAudio) musicTitle else "",
        musicCues = if (isAudio) {
            // Only audio builds a single-entry cue list; other kinds pass none.
            listOf(
                MusicCue(
                    messageId = msg.id,
                    title = musicTitle,
                    cachedFile = cached,
                    url = url,
                    mime = msg.mime,
                    durationMs = msg.durationMs,
                    token = viewModel.authToken(),
                ),
            )
        } else {
            emptyList()
        },
        showToast = { tst -> viewModel.toast(tst) },
    )
}
