/*
 * Suspends until the drawer state has finished opening, so call it from a coroutine.
 */
package im.qilin.app.ui

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
