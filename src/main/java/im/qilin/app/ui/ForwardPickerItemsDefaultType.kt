/*
 * Default content type that maps every dialog to null, one shared type.
 */
package im.qilin.app.ui

import im.qilin.app.data.DialogDto

private object ForwardPickerItemsDefaultType : (DialogDto) -> Any? {
    override fun invoke(d: DialogDto): Any? = null
}
