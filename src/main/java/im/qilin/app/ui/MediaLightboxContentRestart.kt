/*
 * Holds every argument of mediaLightboxContent so the call can be run again with a new composer
 * and new flags. `$changed` and `$changed1` are kept as given and passed back unchanged.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composer
import im.qilin.app.data.MediaFetch
import java.io.File

class MediaLightboxContentRestart(
val items: List<LightboxItem>,
val page: Int,
val authToken: String,
val mediaUrl: (String) -> String,
val reportMissing: (String, Boolean) -> Unit,
val peekCached: (String) -> File?,
val fetchMedia: suspend (
    String,
    onProgress: (Float) -> Unit,
    isCancelled: () -> Boolean,
) -> MediaFetch,
val onItemClick: (String) -> Unit,
val onDismiss: () -> Unit,
val `$changed`: Int,
val `$changed1`: Int,
) : Function2<Composer?, Int, Unit> {
/**
 * Arguments are passed by position, so their order must match mediaLightboxContent's parameter
 * list exactly.
 */
override fun invoke(composer: Composer?, flags: Int) {
  mediaLightboxContent(
      items,
      page,
      authToken,
      mediaUrl,
      reportMissing,
      peekCached,
      fetchMedia,
      onItemClick,
      onDismiss,
      `$changed`,
      `$changed1`,
      composer,
      flags,
    )
}
}
