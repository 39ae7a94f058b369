/*
 * Periodically probes stored accounts. When the active account is removed or its JID changes,
 * media playback stops, and either the running session stops or the app reopens the active
 * account.
 */
package im.qilin.app.ui

import im.qilin.app.AppContainer
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.AccountWatch
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay

// Re-checks the stored accounts every minute and reacts when the active one was removed or changed.
internal suspend fun watchAccounts(
    watch: AccountWatch,
    nav: NavHostController,
    container: AppContainer,
    account: AccountRepository,
) {
    watch.refreshMaxAccounts()
    // The first probe runs immediately, before any delay.
    var reconcile = watch.probe()
    while (true) {
        val route = nav.currentBackStackEntry?.destination?.route
        // Both login routes count, so a login in progress with a live session only stops the
        // runtime instead of being navigated away.
        val onLogin = route == "login" || route == "login-other"
        if (reconcile.currentRemoved || reconcile.currentJidChanged) {
            MediaPlayerHolder.stop()
            if (onLogin && container.sessionStore.session != null) {
                container.sessionRuntime.stop()
            } else {
                openActiveAccount(container, account, nav)
            }
        }
        // The loop never exits on its own; it ends only when the coroutine is cancelled during
        // this delay.
        delay(60_000)
        reconcile = watch.probe()
    }
}
