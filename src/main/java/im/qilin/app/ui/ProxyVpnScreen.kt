package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.ProxyNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends the caller at least one second before confirmStarted is invoked.
 */
internal suspend fun startProxyNode(
    context: Context,
    node: ProxyNode,
    running: MutableState<Boolean>,
    confirmStarted: suspend (Context, MutableState<Boolean>) -> Unit
) {
    withContext(Dispatchers.IO) {
        // Fixed 1000 ms wait; if the coroutine is cancelled here, confirmStarted never runs.
        kotlinx.coroutines.delay(1000)
    }
    // The running state is only updated once the start has been confirmed
    confirmStarted(context, running)
}
