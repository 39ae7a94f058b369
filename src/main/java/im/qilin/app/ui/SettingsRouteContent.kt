package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.data.AccountRepository

/**
 * Settings destination. updateCheckRequestDelegate belongs to the caller and serves only as a
 * counter that this screen bumps to request an update check.
 */
internal class SettingsRouteContent(
    private val account: AccountRepository,
    private val token: () -> String,
    private val nav: NavHostController,
    private val logout: suspend () -> Unit,
    private val updateCheckRequestDelegate: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Whether the delete-account flow is shown; created on first composition only, then kept
        // across recompositions.
        val deleteAccountVisible: MutableState<Boolean> = remember { mutableStateOf(false) }
        val repo: AccountRepository = account
        // The token is read on every recomposition, so SettingsScreen always gets the current
        // value rather than one captured once.
        val currentToken: String = token()

        // Callbacks are remembered and rebuilt only when the controller instance changes, so a new
        // NavHostController never leaves a lambda popping a stale one.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }

        val onProfileCenter: () -> Unit = remember(nav) { { nav.navigate("profile-edit") } }

        val onOpenSub: (String) -> Unit = remember(nav) {
            // "proxy" is the one code with its own top-level route. Every other code, including
            // unknown ones, goes through Routes.settingsSub.
            { code: String ->
                nav.navigate(
                    if (!code.equals("proxy")) {
                        Routes.settingsSub(code)
                    } else {
                        "proxy"
                    }
                )
            }
        }

        // No key is needed because the lambda captures only deleteAccountVisible, which is itself
        // remembered, so one instance stays valid.
        val onDeleteAccount: () -> Unit = remember { { deleteAccountVisible.value = true } }

        val updateCheckRequest: MutableState<Int> = updateCheckRequestDelegate
        val onCheckUpdate: () -> Unit = remember {
            // This increments instead of setting a flag, so every tap yields a new value even when
            // the last request was never consumed. Observers must react to change, not to a
            // particular number.
            {
                updateCheckRequest.value = updateCheckRequest.value + 1
            }
        }

        SettingsScreen(
            repo,
            currentToken,
            onBack,
            onProfileCenter,
            onOpenSub,
            logout,
            onDeleteAccount,
            onCheckUpdate,
        )
        // The dismiss lambda is remembered only while the flow is visible. Hiding it discards the
        // lambda, and reopening it creates a fresh one.
        if (deleteAccountVisible.value) {
            val repo2: AccountRepository = account
            val onDismiss: () -> Unit = remember { { deleteAccountVisible.value = false } }
            // The flow gets the same logout action as SettingsScreen, so deleting and signing out
            // end the session the same way.
            DeleteAccountFlow(repo2, onDismiss, logout)
        }
    }
}
