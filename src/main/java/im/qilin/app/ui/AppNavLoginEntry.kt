/*
 * Builds the login destination: a LoginViewModel is created from the container's auth repository,
 * and LoginScreen gets a callback that opens the active account once login finishes.
 */
package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer
import im.qilin.app.data.AccountRepository

@Composable
fun AnimatedContentScope.AppNavLoginEntry(
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    container: AppContainer,
    account: AccountRepository,
    nav: NavHostController,
) {
    // The factory only runs when no LoginViewModel exists yet for the current owner, so
    // recompositions reuse the same instance.
    val loginVm: LoginViewModel =
        viewModel(
            factory =
                LoginViewModel.Factory(
                    container.authRepository(),
                    120,
                ),
        )
    // The callback is rebuilt only when the container, account or nav controller changes, so
    // LoginScreen receives the same lambda on every recomposition.
    val onOpen = remember(container, account, nav) { { openActiveAccount(container, account, nav) } }
    LoginScreen(loginVm, onOpen)
}
