/*
 * Player listener that copies ExoPlayer's playing flag, and its duration once it is ready, into
 * Compose state, so the UI that reads them recomposes.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class LightboxPlayerListener internal constructor(
internal val playing: MutableState<Boolean>,
internal val player: ExoPlayer,
internal val durationMs: MutableLongState,
) : Player.Listener {
override fun onIsPlayingChanged(isPlaying: Boolean) {
  playing.value =  isPlaying
}

override fun onPlaybackStateChanged(playbackState: Int) {
  if (playbackState == Player.STATE_READY)
      // ExoPlayer reports an unknown duration as a negative value, so it is clamped to zero here.
      durationMs.longValue =  player.duration.coerceAtLeast(0L)
  }
}
