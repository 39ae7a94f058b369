/*
 * Adapts a per-dialog key function to index lookup. An index outside items throws.
 */
package im.qilin.app.ui

import im.qilin.app.data.DialogDto

internal class ForwardPickerItemKey(
    private val key: (DialogDto) -> Any,
    private val items: List<DialogDto>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
