/*
 * Renders the chat destination by decoding the route arguments of a back-stack entry, getting or
 * creating a ChatViewModel for that dialog, and passing its state and presence data to ChatScreen.
 * A launched effect runs watchChatroomEntry for the current dialog and room. A lifecycle observer
 * forwards resume and pause events to the view model. Screen callbacks become navigation calls, a
 * call start through beginCall, or removal of the row from the dialog list.
 */
package im.qilin.app.ui

import androidx.lifecycle.ViewModelProvider
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer
import im.qilin.app.data.SessionRuntime

/** `chat/...` entry composable 的主体。 */
internal class ChatEntryContent(
    private val container: AppContainer,
    private val roomJid: String,
    private val runtime: SessionRuntime,
    private val entryError: MutableState<String>,
    private val accountToken: String,
    private val nav: NavHostController,
    private val ctx: Context,
    private val callPermit: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val pendingCall: MutableState<Triple<String, String, Boolean>?>,
) {
    /**
     * This has the shape of a Navigation Compose destination body, an AnimatedContentScope
     * receiver plus the entry, and runs on each recomposition of that entry.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing argument falls back to an empty string before decoding, so dialogId,
        // routeTitle and peer are never null.
        val dialogId = Routes.dec(entry.arguments?.getString("dialogId") ?: "")
        val routeTitle = Routes.dec(entry.arguments?.getString("title") ?: "")
        // A missing or blank kind becomes "chat", and that value also decides below whether the
        // peer-suspension check applies.
        val kind = entry.arguments?.getString("kind").orEmpty().ifBlank { "chat" }
        val peer = Routes.dec(entry.arguments?.getString("peer") ?: "")
        // Keying by dialogId gives each dialog its own view model in the entry's store, and the
        // token lambda reads the session on every call rather than once at creation.
        val vm: ChatViewModel = viewModel(
            key = dialogId,
            factory = ChatViewModel.Factory(
                dialogId = dialogId,
                title = routeTitle,
                kind = kind,
                peer = peer,
                repo = container.chatRepository(),
                token = { container.sessionStore.session?.token },
                peerNames = container.peerNames,
            ),
        )
        val presence by container.sessionRuntime.presence.people.collectAsStateWithLifecycle()
        val ui by vm.state.collectAsStateWithLifecycle()
        // The effect restarts whenever dialogId or roomJid change, and the previous run is
        // cancelled first.
        LaunchedEffect(dialogId, roomJid) {
            watchChatroomEntry(kind, roomJid, dialogId, container, runtime, vm, entryError, accountToken)
        }
        val lifecycleOwner = LocalLifecycleOwner.current
        DisposableEffect(lifecycleOwner) {
            // On resume the muted flag is refreshed before onResumed runs. The observer is removed
            // on dispose and registered again if the lifecycle owner changes.
            val obs = LifecycleEventObserver { _, e ->
                if (e == Lifecycle.Event.ON_RESUME) vm.refreshMuted()
                // Leaving the screen closes the dialog for the runtime; coming back reloads it.
                if (e == Lifecycle.Event.ON_RESUME) vm.onResumed()
                if (e == Lifecycle.Event.ON_PAUSE) vm.onPaused()
            }
            lifecycleOwner.lifecycle.addObserver(obs)
            onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
        }
        // If no "dialogs" entry is on the back stack, getBackStackEntry throws and runCatching
        // discards the failure, so onDrop only pops. peerSuspended is checked only for kind
        // "chat", using peer or, when that is blank, the dialog id.
        ChatScreen(
            viewModel = vm,
            onBack = remember(nav) { { nav.popBackStack() } },
            onDrop = {
                // The list shares its DialogsViewModel through the "dialogs" entry, so the row goes at once.
                runCatching { ViewModelProvider(nav.getBackStackEntry("dialogs"))[DialogsViewModel::class.java].drop(dialogId) }
                nav.popBackStack()
            },
            onCall = remember(ctx, container, callPermit, peer, dialogId, ui, routeTitle) {
                {
                    // The remember keys include ui, so this lambda is rebuilt on each state change
                    // and sees the current blockedByMe. A blank peer falls back to the dialog id:
                    // with peer "" and dialogId "a@b", peerJid is "a@b". A blank title falls back
                    // to the route title.
                    beginCall(ctx, container, callPermit, pendingCall,
                        peerJid = peer.ifBlank { dialogId },
                        peerLabel = ui.title.ifBlank { routeTitle },
                        video = false, blocked = ui.blockedByMe)
                }
            },
            onVideoCall = remember(ctx, container, callPermit, peer, dialogId, ui, routeTitle) {
                {
                    // This matches the voice call above and differs only in video = true.
                    beginCall(ctx, container, callPermit, pendingCall,
                        peerJid = peer.ifBlank { dialogId },
                        peerLabel = ui.title.ifBlank { routeTitle },
                        video = true, blocked = ui.blockedByMe)
                }
            },
            onMore = remember { {} },
            onEdit = {
                nav.navigate(
                    Routes.chatInfo(
                        dialogId,
                        ui.title.ifBlank { routeTitle },
                        kind,
                        peer,
                        ui.avatar,
                        ui.muted,
                    )
                )
            },
            onOpenChat = { id, t, k, p -> nav.navigate(Routes.chat(id, t, k, p)) },
            people = presence,
            peerSuspended = kind == "chat" && container.peerNames.isSuspended(peer.ifBlank { dialogId }),
            forwardCandidates = { container.dialogRepository().forwardCandidates() },
            shareOrigin = shareOriginOf(container.sessionStore.apiBase),
        )
    }
}
