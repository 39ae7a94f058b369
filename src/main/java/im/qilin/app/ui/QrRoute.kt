/*
 * Thin route that renders QrScreen and pops the back stack when the user goes back.
 */
package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** 二维码页路由：title 与 payload 取自导航参数并经 Routes.dec 解码。 */
internal class QrRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(vis: AnimatedContentScope, backStackEntry: NavBackStackEntry) {

        // A missing argument becomes an empty string before decoding, so the screen always
        // receives non-null text.
        val title = Routes.dec(backStackEntry.arguments?.getString("title") ?: "")
        val payload = Routes.dec(backStackEntry.arguments?.getString("payload") ?: "")
        QrScreen(title = title, payload = payload, onBack = { nav.popBackStack() })
    }
}
