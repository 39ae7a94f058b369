/*
 * Measures the media cache size, clears it on the IO dispatcher while stepping `clearPct` through
 * 35, 70 and 100, then toasts the freed size or a fallback message. The `finally` block resets
 * `clearing` and the percentage whether clearing succeeded or threw.
 */
package im.qilin.app.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import im.qilin.app.data.MediaCache

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun clearMediaCache(
    context: Context,
    media: MediaCache,
    clearPct: MutableIntState,
    clearing: MutableState<Boolean>,
) {
    try {
        // Size is read before clearing because the bytes are gone afterwards.
        val before = withContext(Dispatchers.IO) { media.totalBytes() }
        clearPct.intValue = 35
        delay(120)
        clearPct.intValue = 70
        val n = withContext(Dispatchers.IO) { media.clear() }
        clearPct.intValue = 100
        // Locale.US forces a dot decimal; e.g. 1572864 bytes / 1048576 gives "1.5".
        val sizeMb = String.format(Locale.US, "%.1f", before / (1024.0 * 1024.0))
        showToast(
            context,
            if (n > 0) "已清理约 $sizeMb MB 媒体缓存" else "暂无媒体缓存",
        )
    } catch (_: Exception) {
        showToast(context, "清理失败，请稍后重试")
    } finally {
        // Keeps 100% visible briefly before the reset hides progress.
        delay(280)
        clearing.value = false
        clearPct.intValue = 0
    }
}
