/*
 * Shows a share link as a QR image, with the link text and a copy button under it. The bitmap is
 * built once for each payload inside remember, and a failure shows a hint text instead of the
 * image. The link text and the copy action do not depend on the bitmap, so the link can still be
 * read and copied when no QR can be made.
 */
package im.qilin.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows [payload] (a share link) as a QR code under [title], with the text itself below; tapping
 * "复制链接" puts the text on the clipboard.
 */
@Composable
fun QrScreen(title: String, payload: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Encoding runs once per payload; a payload the encoder rejects shows no image.
    val bitmap = remember(payload) { runCatching { payQrBitmap(payload, 720).asImageBitmap() }.getOrNull() }
    DeckScaffold(topBar = { DeckTopBar(title, onBack) }, contentPadding = PaddingValues(12.dp)) {
        SideCard(contentPadding = PaddingValues(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 20.dp)) {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // bitmap is null only when encoding threw.
                if (bitmap != null) {
                    // title doubles as the image's accessibility description.
                    Image(bitmap, contentDescription = title, modifier = Modifier.size(240.dp))
                } else {
                    Text("无法生成二维码", color = WebColors.hint, fontSize = 14.sp)
                }
                Spacer(Modifier.height(16.dp))
                // The payload is shown even without a QR image, so the user can always see what
                // will be copied.
                Text(
                    payload,
                    color = WebColors.section,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
                Spacer(Modifier.height(20.dp))
                OutlinePill("复制链接", WebColors.blue, {
                    val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // title becomes the clip's label, and payload is the text that is pasted.
                    clip.setPrimaryClip(ClipData.newPlainText(title, payload))
                    showToast(context, "已复制")
                })
            }
        }
    }
}
