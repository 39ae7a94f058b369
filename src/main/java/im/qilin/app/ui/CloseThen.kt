/*
 * Launches one coroutine that suspends until the drawer has closed and then calls the action on
 * that same coroutine.
 */
package im.qilin.app.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Closes the drawer first and runs [action] once the closing animation has finished, so the next
 * page never opens under a half-closed drawer.
 */
internal fun closeThen(scope: CoroutineScope, drawerState: DrawerState, action: () -> Unit) {
    scope.launch {
        drawerState.close()
        // If the scope is cancelled while the drawer is closing, this line is never reached.
        action()
    }
}
