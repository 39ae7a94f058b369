/*
 * Hosts the profile editor for the current account and pops back on both cancel and a successful
 * save.
 */
package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.data.AccountRepository

internal class ProfileEditRoute(
    private val account: AccountRepository,
    private val token: () -> String,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(vis: AnimatedContentScope, backStackEntry: NavBackStackEntry) {

        // The token provider is read on every recomposition, so the screen gets the current
        // account's token.
        val currentToken = token()
        ProfileEditScreen(
            account = account,
            accountToken = currentToken,
            onBack = { nav.popBackStack() },
            onSaved = { nav.popBackStack() },
        )
    }

}
