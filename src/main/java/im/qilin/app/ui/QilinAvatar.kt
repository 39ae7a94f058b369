/*
 * Draws a circular avatar. A colored disc with a letter is always drawn, and an image goes on top
 * when one is given. avatarUrl is turned into an image model once for each pair of URL and token.
 * An http(s) URL becomes an ImageRequest. Any other text is read as base64 into a ByteBuffer, and
 * text that cannot be read gives no image.
 */
package im.qilin.app.ui

import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import im.qilin.app.data.DialogList
import java.nio.ByteBuffer

/** The eight generated-avatar colors, picked by DialogList.avatarColorIndex. */
internal val AvatarPalette = listOf(
    Color(0xFFE17076),
    Color(0xFFFAA774),
    Color(0xFFA695E7),
    Color(0xFF7BC862),
    Color(0xFF6EC9CB),
    Color(0xFF65AADD),
    Color(0xFFEE7AAE),
    Color(0xFF5C9FD6),
)

/**
 * Round avatar. [avatarUrl] is an absolute http(s) URL or, for chatrooms, base64 image data; when
 * it is blank (or cannot load) the first letter of [name] is drawn on a color chosen from [jid]
 * (or the name when jid is blank). The bearer [token] is attached to URL requests when present.
 */
@Composable
fun QilinAvatar(
    name: String,
    jid: String = "",
    avatarUrl: String = "",
    size: Dp = 48.dp,
    fontSize: TextUnit = 18.sp,
    modifier: Modifier = Modifier,
    token: String? = null,
) {
    val context = LocalContext.current
    // The key is jid, or the name when jid is blank, so one contact keeps the same color.
    // AvatarPalette has eight entries, so the index must be in 0..7.
    val color = AvatarPalette[DialogList.avatarColorIndex(jid.ifBlank { name })]
    // Keyed on avatarUrl and token, so the request or the decoded bytes are rebuilt only when one
    // of them changes.
    val model = remember(avatarUrl, token) {
        val raw = avatarUrl.trim()
        when {
            raw.isEmpty() -> null
            raw.startsWith("http://") || raw.startsWith("https://") ->
                ImageRequest.Builder(context).data(raw).apply {
                    // The header is added only when the token is neither null nor blank.
                    if (!token.isNullOrBlank()) addHeader("Authorization", "Bearer $token")
                }.crossfade(true).build()
            else -> runCatching {
                // substringAfter returns the whole string when "base64," is missing, so both a
                // "data:...;base64,XXXX" value and bare base64 are read. A decode that throws
                // gives null, and only the letter is drawn.
                ByteBuffer.wrap(Base64.decode(raw.substringAfter("base64,"), Base64.DEFAULT))
            }.getOrNull()
        }
    }
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center,
    ) {
        // The letter is drawn first, so it shows while the image loads or when loading fails, and
        // a loaded image covers it.
        AvatarGlyph(DialogList.avatarLabel(name), fontSize)
        if (model != null) {
            // Crop fills the whole circle, and the clip on the Box trims the corners.
            AsyncImage(
                model = model,
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
