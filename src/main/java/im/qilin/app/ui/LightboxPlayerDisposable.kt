/*
 * Effect cleanup that only removes the listener from the ExoPlayer when the effect leaves
 * composition; it never releases the player.
 */
package im.qilin.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class LightboxPlayerDisposable(
internal val player: ExoPlayer,
internal val listener: LightboxPlayerListener,
) : DisposableEffectResult {
override fun dispose() {
  player.removeListener(listener)
}
}
