/*
 * Hosts the search screen as a navigation destination. It supplies remembered search helpers, peer
 * names and lifecycle-aware presence. A picked dialog goes either to the friend-requests
 * destination or to its chat. In both cases search is popped off the back stack first, so going
 * back skips it.
 */
package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer
import im.qilin.app.data.DialogList

internal class SearchEntry(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val searchRepo = remember { container.searchRepository() }
        SearchScreen(
            onBack = { nav.popBackStack() },
            onDialog = { d ->
                if (d.id == "friend-requests") {
                    // The friend-requests id is handled as its own destination rather than as a
                    // chat.
                    nav.popBackStack()
                    nav.navigate("friend-requests")
                } else {
                    // Hands the picked dialog to the chat repository before navigating to it.
                    container.chatRepository().rememberPreview(d)
                    val title = DialogList.displayTitle(d, container.peerNames)
                    // A blank peer falls back to the dialog id only for kind chat; every other
                    // kind gets an empty peer.
                    val peer = d.peer.ifBlank { if (d.kind == "chat") d.id else "" }
                    nav.popBackStack()
                    nav.navigate(Routes.chat(d.id, title, d.kind, peer))
                }
            },
            fetchSuggestions = remember(searchRepo) { LocalSearchHits(searchRepo) },
            fetchFilters = remember(searchRepo) { RemoteSearchSections(searchRepo) },
            searchFn = remember(searchRepo) { SearchChatroomsRef(searchRepo) },
            peerNames = container.peerNames,
            presence = container.sessionRuntime.presence.people.collectAsStateWithLifecycle().value,
        )
    }
}
