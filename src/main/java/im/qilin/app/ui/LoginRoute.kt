/*
 * Shows the login screen, offering a switch back to the active account only when the roster has
 * accounts, and closes login on both the screen's back action and the system back key.
 */
package im.qilin.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.AccountSlots

/** 登录页路由：已有账号时可切回当前账号，返回键关闭登录页。 */
internal class LoginRoute(
    private val container: AppContainer,
    private val account: AccountRepository,
    private val nav: NavHostController,
    private val roster: State<AccountSlots.State>,
) {
    @Composable
    operator fun invoke(vis: AnimatedContentScope, backStackEntry: NavBackStackEntry) {

        // The factory only runs when no LoginViewModel exists yet for the current owner, so the
        // instance survives recomposition.
        val loginVm: LoginViewModel = viewModel(
            factory = LoginViewModel.Factory(container.authRepository(), 120)
        )
        LoginScreen(viewModel = loginVm,
            onOpenActive = { openActiveAccount(container, account, nav) },
            showActive = roster.value.accounts.isNotEmpty(),
            onBack = { closeLogin(container, nav, account) })
        // Routes system back through the same closeLogin call as onBack.
        BackHandler { closeLogin(container, nav, account) }
    }
}
