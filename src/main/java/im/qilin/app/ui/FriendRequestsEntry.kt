/*
 * Hosts the friend-requests screen inside a navigation destination. It passes the screen a
 * remembered repository, a lazy XMPP accessor, the session's friend signals and a change callback.
 * From there the user can go back or open a one-to-one chat with a chosen peer.
 */
package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer

internal class FriendRequestsEntry(
    private val container: AppContainer,
    private val token: () -> String?,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // remember keeps one repository instance across recompositions instead of asking the
        // container again each time.
        val repo = remember { container.friendRequestsRepository() }
        FriendRequestsScreen(
            repo = repo,
            xmpp = { container.sessionRuntime.xmpp() },
            token = token(),
            onBack = { nav.popBackStack() },
            onOpenPeer = { row ->
                if (row.jid.isNotBlank()) {
                    // Rows with a blank jid do nothing; otherwise the jid is both dialog id and
                    // peer, with kind fixed to chat.
                    nav.navigate(
                        Routes.chat(
                            dialogId = row.jid,
                            title = row.name,
                            kind = "chat",
                            peer = row.jid,
                        )
                    )
                }
            },
            signals = container.sessionRuntime.friendSignals,
            onChanged = { container.sessionRuntime.pokeFriendRequests() },
        )
    }
}
