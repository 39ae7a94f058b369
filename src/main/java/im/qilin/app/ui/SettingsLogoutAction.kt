/*
 * Packages the logout flow as a no-argument click callback.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 设置主页退出登录动作。 */
internal class SettingsLogoutAction(
    private val scope: CoroutineScope,
    private val logoutBusy: MutableState<Boolean>,
    private val onLogout: suspend () -> Unit,
) : () -> Unit {

    override fun invoke() {
        // Hands the stored scope, busy state and suspend logout to SettingsScreen.logout.
        SettingsScreen.logout(scope, logoutBusy, onLogout)
    }

}
