package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.data.AccountRepository

/**
 * Proxy settings destination, reached through the plain "proxy" route that the settings screen
 * special-cases.
 */
internal class ProxySettingsRouteContent(
    private val account: AccountRepository,
    private val nav: NavHostController,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        i: Int,
    ) {
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(
                499010417,
                i,
                -1,
                "im.qilin.app.ui.AppNav.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:520)"
            )
        }
        val repo: AccountRepository = account
        composer.startReplaceGroup(-663394270)
        // This is rebuilt only when the controller identity changes, so it never pops a replaced
        // controller.
        val backChanged: Boolean = composer.changedInstance(nav)
        var rememberedBack: Any? = composer.rememberedValue()
        if (backChanged || rememberedBack === Composer.Empty) {
            val popBack: Function0<Unit> = { nav.popBackStack() }
            rememberedBack = popBack
            composer.updateRememberedValue(popBack)
        }
        val onBack = rememberedBack as Function0<Unit>
        composer.endReplaceGroup()
        composer.startReplaceGroup(-663392713)
        val vipChanged: Boolean = composer.changedInstance(nav)
        var rememberedVip: Any? = composer.rememberedValue()
        if (vipChanged || rememberedVip === Composer.Empty) {
            // navigate pushes the VIP sub-page on top of this screen, so going back from VIP
            // returns to proxy settings.
            val openVip: Function0<Unit> = { nav.navigate(Routes.settingsSub("vip")) }
            rememberedVip = openVip
            composer.updateRememberedValue(openVip)
        }
        val onPurchaseVip = rememberedVip as Function0<Unit>
        composer.endReplaceGroup()
        ProxySettingsScreen(repo, onBack, onPurchaseVip, composer, 0)
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }
}
