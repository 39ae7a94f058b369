/*
 * Shows the channel-creation route by delegating to the shared CreateRoom composable with kind
 * "channel"; the group route differs only in that string.
 */
package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer

internal class CreateChannelRouteContent(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        CreateRoom(container, nav, "channel")
    }

}
