/*
 * Cleanup for a video page that removes the listener and then releases the ExoPlayer, so the
 * player can't be used after dispose.
 */
package im.qilin.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class LightboxVideoPageDisposable(
internal val player: ExoPlayer,
internal val listener: LightboxVideoPageListener,
) : DisposableEffectResult {
override fun dispose() {
  player.removeListener(listener)
  player.release()
}
}
