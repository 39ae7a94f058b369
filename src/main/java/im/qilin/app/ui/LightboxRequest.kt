package im.qilin.app.ui

/**
 * Ask the chat screen to open the lightbox on the messages [ids] (an album, or one message),
 * starting at index [start].
 */
data class LightboxRequest(val ids: List<String>, val start: Int)
