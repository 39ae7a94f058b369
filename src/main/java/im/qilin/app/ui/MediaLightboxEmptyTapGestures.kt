package im.qilin.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Detects taps and does nothing with them.
internal object MediaLightboxEmptyTapGestures : suspend (PointerInputScope) -> Unit {
override suspend fun invoke(scope: PointerInputScope) {
  // Consumes taps so they do not fall through to handlers underneath.
  scope.detectTapGestures(onTap =  {})
}
}
