package im.qilin.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide observable epoch for the media cache.
 *
 * Every cache store bumps this signal, so composables that observe it can drop their
 * "uncached" state and repaint from disk, whichever cache instance did the write.
 */
object MediaCacheSignals {
    /** Bumped on every cache store; observe to invalidate "uncached" state. */
    var epoch by mutableIntStateOf(0)
        private set

    /**
     * Every call changes the value, so observers recompose even when the same object is stored
     * again.
     */
    fun bump() {
        epoch++
    }
}
