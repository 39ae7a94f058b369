/*
 * Click handler that adds one dialog's id to the shared picked-id list or removes it from that
 * list.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import im.qilin.app.data.DialogDto

private class ForwardPickToggle(
    private val on: Boolean,
    private val d: DialogDto,
    private val picked: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        // The stored on flag decides the direction, not whether the list currently contains the
        // id.
        picked.value = if (on) {
            picked.value - d.id
        } else {
            picked.value + d.id
        }
    }
}
