package im.qilin.app.ui

import im.qilin.app.data.DialogDto

/** Maps a list index to the content type of the dialog at that index. */
private class DialogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<DialogDto>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? =
        contentType(items[i])
}
