/*
 * Renders the proxy settings route. ProxySettingsScreen gets the account repository and two
 * callbacks that are rebuilt only when the NavHostController changes. One pops the back stack and
 * the other opens the "vip" settings sub-route.
 */
package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.data.AccountRepository

internal class ProxySettingsRouteContent(
    private val account: AccountRepository,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val repo: AccountRepository = account
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val onPurchaseVip: () -> Unit = remember(nav) { { nav.navigate(Routes.settingsSub("vip")) } }
        ProxySettingsScreen(repo, onBack, onPurchaseVip)
    }
}
