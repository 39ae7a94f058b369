/*
 * Grid cell of the shared-media screens. It picks an object id (the thumbnail, else the item
 * itself), turns it into a bytes URL through the chat repository, and loads that URL with Coil,
 * adding a bearer header when a token is present. Videos get a duration badge. MediaListFooter
 * picks the one status text shown below such a list.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import im.qilin.app.data.ChatRepository

/**
 * One square cell of the shared-media grid: the cover (thumbnail, else the object itself)
 * loaded with the account token, and a duration badge on videos.
 */
@Composable
fun SideMediaCell(
    item: ChatRepository.SideMedia,
    token: String,
    chat: ChatRepository,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Needed to build the Coil request outside a composable call.
    val context = LocalContext.current
    // Example: thumbObjectId "" and id "m1" give "m1"; a non-blank thumbnail id always wins.
    val objectId = item.thumbObjectId.ifBlank { item.id }
    // Remembered per object id, so the URL is rebuilt only when the id changes. If both ids are
    // blank the URL is empty and no image is requested.
    val url = remember(objectId) { if (objectId.isBlank()) "" else chat.mediaBytesUrl(objectId) }
    // The grey background shows while the image loads, and stays when there is no URL.
    Box(
        modifier
            .aspectRatio(1f)
            .background(Color(0xFFDFE3E8))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (url.isNotBlank()) {
            // Rebuilt only when url or token change. A blank token sends the request with no
            // Authorization header.
            val request = remember(url, token) {
                ImageRequest.Builder(context)
                    .data(url)
                    .apply { if (token.isNotBlank()) addHeader("Authorization", "Bearer $token") }
                    .build()
            }
            // Crop fills the square cell, cutting off whatever does not fit the 1:1 ratio.
            AsyncImage(model = request, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        // Only kind "video" gets a badge. durationMs of 0 or less shows 视频 instead of a time.
        if (item.kind == "video") {
            Text(
                if (item.durationMs > 0) lightboxFormatTime(item.durationMs) else "视频",
                color = Color.White,
                fontSize = 11.sp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .background(Color(0x99000000), RoundedCornerShape(6.dp))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
            )
        }
    }
}

/** Footer of a shared-media list: loading, the end mark, or the empty text. */
@Composable
fun MediaListFooter(loadingMore: Boolean, hasMore: Boolean, hasItems: Boolean) {
    // The first match wins. Example: loadingMore false, hasMore false, hasItems false gives 暂无内容.
    // loadingMore true shows 加载中… whatever the other flags are.
    val text = when {
        loadingMore -> "加载中…"
        hasMore -> ""
        hasItems -> "没有更多了"
        else -> "暂无内容"
    }
    // hasMore without a load in progress leaves the text blank, so no footer box is drawn at all.
    if (text.isBlank()) return
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Color(0xFF8E8E93), fontSize = 13.sp)
    }
}
