package im.qilin.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** The gesture loop of the message input bar. A press released within the long-press timeout
 *  is a tap and calls [tap]. A longer hold asks [start]; if it declines, the gesture just waits
 *  for the finger to lift. Otherwise every move reports its offset from the down point, in dp,
 *  to [drag] until the finger lifts, which calls [up]. */
internal suspend fun AwaitPointerEventScope.detectEnterViewBarGestures(
    tap: State<() -> Unit>,
    start: State<() -> Boolean>,
    drag: State<(Float, Float) -> Unit>,
    up: State<() -> Unit>,
) {
    val down = awaitFirstDown()
    var quickTap = false
    var cancelled = false
    // The flag is set only if the finger lifts before the long-press timeout; on timeout the block is
    // cancelled and the press counts as a hold.
    withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        cancelled = waitForUpOrCancellation() == null
        quickTap = !cancelled
    }
    if (cancelled) return
    if (quickTap) {
        tap.value()
        return
    }
    if (!start.value()) {
        waitForUpOrCancellation()
        return
    }
    var event = awaitPointerEvent()
    while (true) {
        val change = event.changes.find { it.id == down.id }
        if (change == null || !change.pressed) {
            up.value()
            return
        }
        val dx = change.position.x - down.position.x
        val dy = change.position.y - down.position.y
        // Offsets are divided by density to give dp: a 30 px move at density 3 reports 10.
        drag.value(dx / density, dy / density)
        // Consuming each move keeps other pointer handlers from reacting to the drag.
        change.consume()
        event = awaitPointerEvent()
    }
}
