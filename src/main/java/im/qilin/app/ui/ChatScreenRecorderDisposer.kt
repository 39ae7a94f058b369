package im.qilin.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * Останавливает запись голоса при уходе с экрана чата.
 */
@Composable
internal fun ChatScreenRecorderDisposer(recorder: VoiceRecorder) {
    // Keyed on recorder, so a new recorder first disposes the old one and stops it.
    DisposableEffect(recorder) {
        onDispose { recorder.stopQuietly() }
    }
}
