/*
 * Updates the state with the wall-clock time about once a second, with the first update after one
 * second.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/** 每秒把 [nowMsState] 更新为当前墙钟时间。 */
internal suspend fun tickNow(nowMsState: MutableLongState) {
    while (true) {
        delay(1000)
        nowMsState.longValue = System.currentTimeMillis()
    }
}
