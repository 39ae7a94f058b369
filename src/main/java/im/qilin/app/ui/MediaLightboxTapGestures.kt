/*
 * Pointer-input block that calls onDismiss on each tap, unlike the empty detector that ignores
 * taps.
 */
package im.qilin.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MediaLightboxTapGestures(
internal val onDismiss: () -> Unit,
) : suspend (PointerInputScope) -> Unit {
override suspend fun invoke(scope: PointerInputScope) {
  scope.detectTapGestures(onTap =  { onDismiss() })
}
}
