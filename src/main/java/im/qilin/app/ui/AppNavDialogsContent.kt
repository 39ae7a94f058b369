/*
 * Renders the dialogs destination: it builds a DialogsViewModel from the container's repositories,
 * starts background effects tied to the session token, and hands DialogsScreen callbacks that
 * navigate to fixed routes. The account roster, active index and account limit come from State
 * holders given at construction, so changes to them recompose the screen.
 */
package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.AccountSlots
import im.qilin.app.data.DialogList

internal class AppNavDialogsContent(
    private val container: AppContainer,
    private val account: AccountRepository,
    private val nav: NavHostController,
    private val switchAccount: (Int) -> Unit,
    private val token: () -> String?,
    private val rosterState: State<AccountSlots.State>,
    private val maxAccountsState: State<Int>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // viewModel uses the factory only when no DialogsViewModel exists yet for the current
        // owner; later recompositions get the existing instance.
        val vm: DialogsViewModel = viewModel(
            factory = DialogsViewModel.Factory(
                container.dialogRepository(),
                container.authRepository(),
                container.sessionRuntime,
                container.peerNames
            )
        )
        // The State object is kept alongside the delegated value so that
        // openActiveAccountIfLoggedOut can read the current state rather than a captured snapshot.
        val stateHolder = vm.state.collectAsStateWithLifecycle()
        val state by stateHolder

        // Keyed on the session token, so it runs again after a login or account switch changes the
        // token, including a change to or from null.
        LaunchedEffect(container.sessionStore.session?.token) { reportDeviceSeen(account, container) }
        // Runs on first composition and again whenever loggedOut changes, so openActiveAccountIfLoggedOut must
        // cope with either value.
        LaunchedEffect(state.loggedOut) { openActiveAccountIfLoggedOut(stateHolder, container, account, nav) }

        val presence by container.sessionRuntime.presence.people.collectAsStateWithLifecycle()
        val profileState by account.profile.collectAsStateWithLifecycle()
        LaunchedEffect(container.sessionStore.session?.token) { refreshMeInBackground(account) }

        // The arguments are positional, so their order must match the parameter order of
        // DialogsScreen.
        DialogsScreen(vm, presence, {}, { nav.navigate("search") }, { nav.navigate("contacts") }, { nav.navigate("settings") },
            { nav.navigate("profile") }, { nav.navigate("add-friend") }, { dto ->
                if (dto.id == "friend-requests") nav.navigate("friend-requests") else {
                    // The preview is stored before navigation is issued, and only for real
                    // dialogs, never for the friend-requests entry.
                    container.chatRepository().rememberPreview(dto)
                    nav.navigate(Routes.chat(
                        dto.id, DialogList.displayTitle(dto, container.peerNames), dto.kind, dto.peer
                    ))
                }
            },
            rosterState.value.accounts, rosterState.value.activeIndex,
            maxAccountsState.value, switchAccount, { nav.navigate("login-other") }, container.peerNames,
            profileState.avatar, token())
    }
}
