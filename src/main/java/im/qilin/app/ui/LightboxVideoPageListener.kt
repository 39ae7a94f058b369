/*
 * Listener that sets the page's missing flag on any playback error; nothing here clears the flag
 * again.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class LightboxVideoPageListener internal constructor(
internal val missing: MutableState<Boolean>,
) : Player.Listener {
override fun onPlayerError(error: PlaybackException) {
  missing.value =  true
}
}
