/*
 * Decodes the chat info route's arguments, looks up presence for one-to-one chats and renders
 * ChatInfoScreen, wiring its callbacks to navigation and to view models that other screens own.
 * List changes go to the DialogsViewModel scoped to the "dialogs" back stack entry, so the list
 * screen sees them. Chat changes go to the ChatViewModel stored in the previous entry under the
 * key dialogId. A "dialogs" entry must be on the back stack, because getBackStackEntry throws when
 * the route is absent.
 */
package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer
import im.qilin.xmpp.PresenceBook

/** Route body for the chat info screen. */
internal class DialogRouteContent(
    private val container: AppContainer,
    private val nav: NavHostController,
    private val token: () -> String?,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val args = entry.arguments
        val dialogId = Routes.dec(args?.getString("dialogId").orEmpty())
        val title = Routes.dec(args?.getString("title").orEmpty())
        // A missing or blank kind counts as "chat", so presence is still looked up.
        val kind = args?.getString("kind").orEmpty().ifBlank { "chat" }
        val peer = Routes.dec(args?.getString("peer").orEmpty())
        val avatar = Routes.dec(args?.getString("avatar").orEmpty())
        // Bundle.getBoolean already gives false for a missing key, and the elvis handles a null
        // arguments bundle.
        val muted = args?.getBoolean("muted") ?: false
        // People feed is keyed by bare JID, so strip any resource the route
        // may carry.
        val peopleMap by container.sessionRuntime.presence.people.collectAsStateWithLifecycle()
        // Only "chat" dialogs get presence, and any other kind passes null.
        val presence = if (kind != "chat") {
            null
        } else {
            // Peer is preferred, and a blank peer falls back to dialogId, so a dialogId of "a@b/r"
            // is looked up by its bare form.
            val raw = peer.ifBlank { dialogId }
            peopleMap[PresenceBook.bare(raw)]
        }
        val dialogsEntry = nav.getBackStackEntry("dialogs")
        val dialogsVm = viewModel<DialogsViewModel>(
            viewModelStoreOwner = dialogsEntry,
        )
        val repo = container.chatRepository()
        val names = container.peerNames
        // The token is read once per composition and is not refreshed inside callbacks.
        val tok = token()
        val origin = shareOriginOf(container.sessionStore.apiBase)
        // onDrop pops back to "dialogs" with inclusive false, so the list stays on top, not
        // removed.
        ChatInfoScreen(
            dialogId = dialogId,
            title = title,
            kind = kind,
            peer = peer,
            existingAvatar = avatar,
            isMuted = muted,
            repo = repo,
            peerNames = names,
            token = tok,
            shareOrigin = origin,
            presence = presence,
            people = peopleMap,
            onBack = { nav.popBackStack() },
            onDrop = {
                dialogsVm.drop(dialogId)
                nav.popBackStack("dialogs", false)
            },
            onEditProfile = { nav.navigate("profile-edit") },
            onProfile = { nav.navigate("profile") },
            onChat = { jid, name ->
                if (jid.isNotBlank()) {
                    // The jid serves as both dialog id and peer, and a blank jid does nothing.
                    nav.navigate(Routes.chat(jid, name, "chat", jid))
                }
            },
            onVip = { nav.navigate(Routes.settingsSub("vip")) },
            onFocus = { messageId ->
                val parent = nav.previousBackStackEntry
                if (parent == null) {
                    // Without a previous entry there is no chat to focus, so the screen stays
                    // open.
                    false
                } else {
                    // With key dialogId the provider returns the ChatViewModel already held by the
                    // previous entry, and the factory runs only if none exists. Its arguments
                    // repeat in the other two callbacks and must stay in sync.
                    val vm = ViewModelProvider(
                        parent,
                        ChatViewModel.Factory(
                            dialogId = dialogId,
                            title = title,
                            kind = kind,
                            peer = peer,
                            repo = container.chatRepository(),
                            token = { container.sessionStore.session?.token },
                            peerNames = container.peerNames,
                        ),
                    ).get(dialogId, ChatViewModel::class.java)
                    val found = vm.focusMessage(messageId)
                    // Leave the info screen only when the chat could focus the message.
                    if (found) nav.popBackStack()
                    found
                }
            },
            onCommentsEnabled = { enabled ->
                val parent = nav.previousBackStackEntry
                if (parent != null) {
                    // Does nothing silently when there is no previous entry.
                    ViewModelProvider(
                        parent,
                        ChatViewModel.Factory(
                            dialogId = dialogId,
                            title = title,
                            kind = kind,
                            peer = peer,
                            repo = container.chatRepository(),
                            token = { container.sessionStore.session?.token },
                            peerNames = container.peerNames,
                        ),
                    ).get(dialogId, ChatViewModel::class.java).setCommentsEnabled(enabled)
                }
            },
            onAvatarChanged = { url ->
                dialogsVm.patchAvatar(dialogId, url)
                val parent = nav.previousBackStackEntry
                if (parent != null) {
                    // The list avatar above is patched even when no previous entry exists; only
                    // the chat view model update is skipped.
                    ViewModelProvider(
                        parent,
                        ChatViewModel.Factory(
                            dialogId = dialogId,
                            title = title,
                            kind = kind,
                            peer = peer,
                            repo = container.chatRepository(),
                            token = { container.sessionStore.session?.token },
                            peerNames = container.peerNames,
                        ),
                    ).get(dialogId, ChatViewModel::class.java).setAvatar(url)
                }
            },
            onNoteFriend = { jid, friend -> dialogsVm.noteFriend(jid, friend) },
        )
    }
}
