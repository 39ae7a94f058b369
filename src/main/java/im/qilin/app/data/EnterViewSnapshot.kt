/*
 * Holds the input text and mic mode; snapshot() sets showSend only for non-blank text while Idle.
 */
package im.qilin.app.data

data class EnterViewSnapshot(
    val text: String = "",
    val mode: EnterViewMode = EnterViewMode.Idle,
    val showSend: Boolean = false
)
