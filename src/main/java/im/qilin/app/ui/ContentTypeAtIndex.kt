/*
 * Maps a list index to the content type of the dialog at that position.
 */
package im.qilin.app.ui

import im.qilin.app.data.DialogDto

class ContentTypeAtIndex(
    private val contentType: (DialogDto) -> Any?,
    private val items: List<DialogDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
