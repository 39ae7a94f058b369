/*
 * Draws one pager page: it picks the item by page index and shows it in a full-size centered box.
 * A video item gets a video page, and any other item gets an image page. Whether the page is the
 * pager's current page decides if the video is active. That same flag goes with every
 * missing-media report.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import im.qilin.app.data.MediaFetch
import java.io.File

internal class MediaLightboxPageContent(
internal val items: List<LightboxItem>,
internal val pagerState: PagerState,
internal val authToken: String,
internal val mediaUrl: (String) -> String,
internal val peekCached: (String) -> File?,
internal val fetchMedia: suspend (
    String,
    onProgress: (Float) -> Unit,
    isCancelled: () -> Boolean,
) -> MediaFetch,
internal val reportMissing: (String, Boolean) -> Unit,
) {
@Composable
operator fun invoke(
  pagerScope: PagerScope,
  page: Int,
) {
  // page must be a valid index into items, or this lookup throws.
  val item = items[page]
  // True only for the page the pager currently sits on. For example, with pager on page 2, page
  // 2's video is active and page 3's is not.
  val current = pagerState.currentPage == page

  Box(

        modifier = Modifier.fillMaxSize()
      .pointerInput(Unit, MediaLightboxEmptyTapGestures),
        contentAlignment = Alignment.Center,

      ) { if (item.isVideo)
      // onMissing forwards the item key with current. So a report from a page off screen passes
      // false as the second argument.
      LightboxVideoPage(
        item = item,
        active = current,
        authToken = authToken,
        mediaUrl = mediaUrl,
        peekCached = peekCached,
        fetchMedia = fetchMedia,
        onMissing = {  reportMissing(it, current) },
      )
    else
      LightboxImagePage(
        item = item,
        peekCached = peekCached,
        fetchMedia = fetchMedia,
        onMissing = {  reportMissing(it, current) },
      )

  }
}
}
