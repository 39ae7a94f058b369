/*
 * Adapts the add-friend route to AddFriendScreen, passing the account repository, the current
 * token and callbacks that go back, open a chat or refresh friend requests.
 */
package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer
import im.qilin.app.data.AccountRepository

internal class AddFriendRouteContent(
    private val account: AccountRepository,
    private val container: AppContainer,
    private val token: () -> String,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The xmpp lambda reads container.sessionRuntime.xmpp() only when invoked, and a hit opens
        // as kind "chat" with its jid as both id and peer.
        AddFriendScreen(
            repo = account,
            xmpp = { container.sessionRuntime.xmpp() },
            token = token(),
            onBack = { nav.popBackStack() },
            onOpenFriend = { hit ->
                nav.navigate(Routes.chat(hit.jid, hit.displayName, "chat", hit.jid))
            },
            onFriendsChanged = { container.sessionRuntime.pokeFriendRequests() },
        )
    }

}
