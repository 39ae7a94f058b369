/*
 * Keeps the pager's arguments and calls mediaLightboxPager again with them plus a fresh composer
 * and flags. The order must match that function's parameters, because the callbacks are passed by
 * position.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composer
import im.qilin.app.data.MediaFetch
import java.io.File

class MediaLightboxPagerRestart(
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
override fun invoke(composer: Composer?, flags: Int) {
  mediaLightboxPager(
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
