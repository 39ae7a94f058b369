/*
 * Switches accounts by stopping the session runtime on the IO dispatcher, then opening the newly
 * active account only if the store accepts the index.
 */
package im.qilin.app.ui

import androidx.navigation.NavHostController
import im.qilin.app.AppContainer
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun appNavSwitchAccount(
    container: AppContainer,
    index: Int,
    account: AccountRepository,
    nav: NavHostController,
) {
    withContext(Dispatchers.IO) {
        stopSessionRuntime(container)
    }
    if (container.sessionStore.switchTo(index)) {
        openActiveAccount(container, account, nav)
    }
}
