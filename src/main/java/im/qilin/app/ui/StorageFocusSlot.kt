/*
 * Immutable holder for a focus flag, two float measurements and a stick callback.
 */
package im.qilin.app.ui

internal class StorageFocusSlot(
    val focused: Boolean,
    val topBarBottom: Float,
    val stickSlop: Float,
    val onStick: () -> Unit,
)
