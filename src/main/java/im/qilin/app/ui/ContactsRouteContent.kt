/*
 * Builds the contacts screen from two sources: contacts parsed from the dialogs held by the view
 * model of the "dialogs" back stack entry, and chatrooms fetched through the account repository.
 * Opening a row navigates to a chat route, with kind "friend" mapped to "chat" and other kinds
 * passed through; the remaining buttons navigate to fixed create and add routes.
 */
package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ChatroomDto
import im.qilin.app.data.DialogList
import im.qilin.app.data.JsonParsers

internal class ContactsRouteContent(
    private val nav: NavHostController,
    private val container: AppContainer,
    private val token: () -> String,
    private val account: AccountRepository,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The dialogs view model is shared with the "dialogs" back stack entry.
        val parent = nav.getBackStackEntry("dialogs")
        // getBackStackEntry throws if no "dialogs" entry is on the back stack, so this route must
        // be reached from there; the parent's default creation extras are used when it provides
        // them, else empty extras.
        val parentDef =
            (parent as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
                ?: CreationExtras.Empty
        val dialogsVm =
            viewModel<DialogsViewModel>(
                viewModelStoreOwner = parent,
                extras = parentDef,
            )
        // Keyed on Unit, so the contact sync runs once when this route enters composition, not on
        // each recomposition.
        LaunchedEffect(Unit) {
            runContactSync(dialogsVm)
        }
        val dialogsState by dialogsVm.state.collectAsStateWithLifecycle()
        val jid = container.sessionStore.session?.jid.orEmpty()
        // Re-parsed only when the dialogs list changes; titles come from DialogList.displayTitle
        // using the container's peer names.
        val dialogRows =
            remember(dialogsState.dialogs) {
                JsonParsers.parseContactsFromDialogs(dialogsState.dialogs, jid) { DialogList.displayTitle(it, container.peerNames) }
            }
        val presence by container.sessionRuntime.presence.people.collectAsStateWithLifecycle()
        // Keyed on the token, so a new token yields a fresh empty list that the effect below
        // refills with owned rooms.
        val chatrooms = remember(token()) { mutableStateOf<List<ChatroomDto>>(emptyList()) }
        LaunchedEffect(token()) {
            refreshOwnedRooms(account, chatrooms)
        }
        // Dialog rows come first, then each chatroom converted by contact().
        val combinedContacts = dialogRows + chatrooms.value.map { it.contact() }
        ContactsScreen(
            contacts = combinedContacts,
            token = token(),
            presence = presence,
            onBack = { nav.popBackStack() },
            onOpen = { row ->
                val kind =
                    when (row.kind) {
                        "friend" -> "chat"
                        else -> row.kind
                    }
                nav.navigate(Routes.chat(row.id, row.title, kind, row.peer))
            },
            onAddFriend = { nav.navigate("add-friend") },
            onNewGroup = { nav.navigate("new-group") },
            onNewChannel = { nav.navigate("new-channel") },
            onNewChatroom = { nav.navigate("new-chatroom") },
        )
    }

}
