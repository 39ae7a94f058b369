package im.qilin.app.ui

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import kotlin.jvm.internal.Ref

// Flags the pointer as released once it goes up or the gesture is cancelled.
private class EnterViewBarReleaseTracker(
    private val released: Ref.BooleanRef,
) { val block: suspend AwaitPointerEventScope.() -> Unit = { waitForUpOrCancellation(); released.element = true } }
