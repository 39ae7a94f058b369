/*
 * Suspend function object that returns its Boolean argument unchanged.
 */
package im.qilin.app.ui

private class ForwardPickerCheck : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = value
}
