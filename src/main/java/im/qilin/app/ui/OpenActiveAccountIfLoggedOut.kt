/*
 * Checks the dialogs state once and, only when it reports logged out, opens the active account
 * through the given navigator.
 */
package im.qilin.app.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer
import im.qilin.app.data.AccountRepository

internal fun openActiveAccountIfLoggedOut(
    state: State<DialogsUiState>,
    container: AppContainer,
    account: AccountRepository,
    nav: NavHostController,
): Unit = state.value.run {
    // When loggedOut is false, nothing happens.
    if (loggedOut) run { openActiveAccount(container, account, nav) }
}
