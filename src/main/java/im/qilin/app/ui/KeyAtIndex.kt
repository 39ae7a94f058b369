/*
 * Maps a list index to the key of the dialog at that position.
 */
package im.qilin.app.ui

import im.qilin.app.data.DialogDto

class KeyAtIndex(private val key: (DialogDto) -> Any, private val items: List<DialogDto>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
