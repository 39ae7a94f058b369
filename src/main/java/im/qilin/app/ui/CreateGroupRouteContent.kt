/*
 * Shows the group-creation route by delegating to the shared CreateRoom composable with kind
 * "group"; the channel route differs only in that string.
 */
package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer

internal class CreateGroupRouteContent(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        CreateRoom(container, nav, "group")
    }

}
