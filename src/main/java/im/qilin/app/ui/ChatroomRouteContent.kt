/*
 * Renders the chatroom route as an AnimatedContentScope extension by calling CreateRoom with the
 * app container, the navigation controller and the fixed "chatroom" string.
 */
package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer

internal class ChatroomRouteContent(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        CreateRoom(container, nav, "chatroom")
    }
}
