/*
 * Renders the media-cache cleanup card inside a column: a hint line, a pill button, and a progress
 * bar. The caller owns the `clearing` and `pct` states and shares them with `clearMediaCache`,
 * which runs on the given scope. A tap sets both states and then launches the work. The button's
 * loading look and the bar both come from those two states.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.MediaCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 安全中心 · 清理媒体缓存卡：描述 + 按钮 + 进度条 */
internal class SecurityHomeClearMediaSection(
    private val scope: CoroutineScope,
    private val cache: MediaCache,
    private val context: Context,
    private val clearing: MutableState<Boolean>,
    private val pct: MutableIntState,
) {
    @Composable
    fun ColumnScope.Content() {
        /* 说明：媒体缓存清理 */
        Text("清理图片/视频等聊天缓存文件以释放空间", color = WebColors.hint, fontSize = 13.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(12.dp))
        OutlinePill(
            text = "清理媒体缓存",
            color = WebColors.green,
            onClick = {
                /* clearing 防重入；pct 驱动下面进度条 */
                if (!clearing.value) {
                    // Set before the launch, so a later tap that arrives while this is still true
                    // does nothing.
                    clearing.value = true
                    // Starting at 8 means the bar shows a visible sliver as soon as it appears.
                    pct.intValue = 8
                    scope.launch {
                        clearMediaCache(context, cache, pct, clearing)
                    }
                }
            },
            loading = clearing.value, loadingText = "清理中…",
        )
        // The track and its fill exist only while `clearing` is true.
        if (clearing.value) {
            Spacer(Modifier.height(12.dp))
            Box(
                Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(999.dp)).background(WebColors.line),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill width is `pct` clamped to 0..100 and divided by 100. For example, 8
                // fills 0.08 of the track, and anything above 100 fills all of it.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(pct.intValue.coerceIn(0, 100) / 100f)
                        .background(WebColors.blue),
                )
            }
        }
    }
}
