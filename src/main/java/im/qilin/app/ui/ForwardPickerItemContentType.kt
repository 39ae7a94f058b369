/*
 * Adapts a per-dialog content-type function to the index-based form that lazy lists use.
 */
package im.qilin.app.ui

import im.qilin.app.data.DialogDto

private class ForwardPickerItemContentType(
    private val contentType: (DialogDto) -> Any?,
    private val items: List<DialogDto>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
