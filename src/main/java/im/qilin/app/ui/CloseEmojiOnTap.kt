package im.qilin.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal class CloseEmojiOnTap(
    private val emojiOpenDelegate: MutableState<Boolean>,
) {
    // Closes the emoji panel on the first touch, seen before children can consume it.
    suspend fun AwaitPointerEventScope.invoke() {
        // With requireUnconsumed = false, a touch already consumed elsewhere still closes the
        // panel.
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // Handles one touch per call.
        emojiOpenDelegate.value = false
    }
}
