package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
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
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        i: Int,
    ) {
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(
                746978611,
                i,
                -1,
                "im.qilin.app.ui.AppNav.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:481)"
            )
        }
        // Whether the delete-account flow is shown; remembered across recompositions
        composer.startReplaceGroup(-663450098)
        // Composer.Empty marks a slot never written, so the flag is created on first composition
        // only and then survives recompositions.
        var rememberedVisible: Any? = composer.rememberedValue()
        if (rememberedVisible === Composer.Empty) {
            rememberedVisible = mutableStateOf(false)
            composer.updateRememberedValue(rememberedVisible)
        }
        val deleteAccountVisible = rememberedVisible as MutableState<Boolean>
        composer.endReplaceGroup()
        val repo: AccountRepository = account
        // The token is read on every recomposition, so SettingsScreen always gets the current
        // value rather than one captured once.
        val currentToken: String = token()

        // Callbacks are remembered and rebuilt only when the controller instance changes
        composer.startReplaceGroup(-663445214)
        // changedInstance compares by identity. A new NavHostController rebuilds the lambda so it
        // never pops a stale controller.
        val backChanged: Boolean = composer.changedInstance(nav)
        var rememberedBack: Any? = composer.rememberedValue()
        if (backChanged || rememberedBack === Composer.Empty) {
            val popBack: Function0<Unit> = { nav.popBackStack() }
            rememberedBack = popBack
            composer.updateRememberedValue(popBack)
        }
        val onBack = rememberedBack as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(-663443632)
        val profileChanged: Boolean = composer.changedInstance(nav)
        var rememberedProfile: Any? = composer.rememberedValue()
        if (profileChanged || rememberedProfile === Composer.Empty) {
            val openProfile: Function0<Unit> = { nav.navigate("profile-edit") }
            rememberedProfile = openProfile
            composer.updateRememberedValue(openProfile)
        }
        val onProfileCenter = rememberedProfile as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(-663441569)
        val subChanged: Boolean = composer.changedInstance(nav)
        var rememberedSub: Any? = composer.rememberedValue()
        if (subChanged || rememberedSub === Composer.Empty) {
            // "proxy" is the one code with its own top-level route. Every other code, including
            // unknown ones, goes through Routes.settingsSub.
            val openSub: Function1<String, Unit> = { code: String ->
                nav.navigate(
                    if (!code.equals("proxy")) {
                        Routes.settingsSub(code)
                    } else {
                        "proxy"
                    }
                )
            }
            rememberedSub = openSub
            composer.updateRememberedValue(openSub)
        }
        val onOpenSub = rememberedSub as Function1<String, Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(-663436705)
        // No key check is needed because the lambda captures only deleteAccountVisible, which is
        // itself remembered, so one instance stays valid.
        var rememberedDelete: Any? = composer.rememberedValue()
        if (rememberedDelete === Composer.Empty) {
            val showDelete: Function0<Unit> = { deleteAccountVisible.value = true }
            rememberedDelete = showDelete
            composer.updateRememberedValue(showDelete)
        }
        val onDeleteAccount = rememberedDelete as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(-663435004)
        val updateCheckRequest: MutableState<Int> = updateCheckRequestDelegate
        var rememberedUpdateCheck: Any? = composer.rememberedValue()
        if (rememberedUpdateCheck === Composer.Empty) {
            // This increments instead of setting a flag, so every tap yields a new value even when
            // the last request was never consumed. Observers must react to change, not to a
            // particular number.
            val requestUpdateCheck: Function0<Unit> = {
                updateCheckRequest.value = updateCheckRequest.value + 1
            }
            rememberedUpdateCheck = requestUpdateCheck
            composer.updateRememberedValue(requestUpdateCheck)
        }
        val onCheckUpdate = rememberedUpdateCheck as Function0<Unit>
        composer.endReplaceGroup()

        SettingsScreen(
            repo,
            currentToken,
            onBack,
            onProfileCenter,
            onOpenSub,
            logout,
            onDeleteAccount,
            onCheckUpdate,
            composer,
            14155776
        )
        // The dismiss group exists only while the flow is visible. Hiding it discards the
        // remembered lambda, and reopening it creates a fresh one.
        if (deleteAccountVisible.value) {
            val repo2: AccountRepository = account
            composer.startReplaceGroup(-663430848)
            var rememberedDismiss: Any? = composer.rememberedValue()
            if (rememberedDismiss === Composer.Empty) {
                val hideDelete: Function0<Unit> = { deleteAccountVisible.value = false }
                rememberedDismiss = hideDelete
                composer.updateRememberedValue(hideDelete)
            }
            val onDismiss = rememberedDismiss as Function0<Unit>
            composer.endReplaceGroup()
            // The flow gets the same logout action as SettingsScreen, so deleting and signing out
            // end the session the same way.
            DeleteAccountFlow(repo2, onDismiss, logout, composer, 48)
        }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }
}
