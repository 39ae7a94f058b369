package im.qilin.app.ui

import java.io.File

/**
 * 音乐就绪提示的描述：携带本地 [file] 或远程 [url] 供播放。
 */
data class MusicCue(
    val id: String,
    val title: String,
    val file: File?,
    /** 远程播放地址。 */
    val url: String?,
    val mime: String = "",
    val durationMs: Long = 0,
    val authToken: String? = null,
)
