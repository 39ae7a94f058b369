package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer

/**
 * Chatroom destination body. It ignores the scope and back-stack entry and always passes the fixed
 * "chatroom" tag to CreateRoom.
 */
internal class ChatroomRouteContent(
    private val container: AppContainer,
    private val nav: NavHostController,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        i: Int,
    ) {
        // Tracing is gated on isTraceInProgress, so untraced frames pay only the check. Each start
        // must be paired with the end below.
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(
                -610554977,
                i,
                -1,
                "im.qilin.app.ui.AppNav.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:478)"
            )
        }
        CreateRoom(container, nav, "chatroom", composer, 384)
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }
}
