package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer
import im.qilin.app.crypto.OmemoService
import im.qilin.app.data.AccountRepository
import im.qilin.xmpp.XmppSession
import org.jivesoftware.smack.XMPPConnection

/**
 * Settings sub-page destination, chosen by the "id" back-stack argument.
 */
internal class AccountSubRouteContent(
    private val nav: NavHostController,
    private val account: AccountRepository,
    private val token: () -> String,
    private val container: AppContainer,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        i: Int,
    ) {
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(
                -1524489134,
                i,
                -1,
                "im.qilin.app.ui.AppNav.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:501)"
            )
        }
        // A missing arguments bundle or missing id becomes "". That matches no case and lands on
        // the placeholder screen.
        val id: String = entry.arguments?.getString("id") ?: ""
        // The back lambda is built once for every branch and rebuilt only when the controller
        // instance changes.
        composer.startReplaceGroup(-663420350)
        val backChanged: Boolean = composer.changedInstance(nav)
        var rememberedBack: Any? = composer.rememberedValue()
        if (backChanged || rememberedBack === Composer.Empty) {
            val popBack: Function0<Unit> = { nav.popBackStack() }
            rememberedBack = popBack
            composer.updateRememberedValue(popBack)
        }
        val back = rememberedBack as Function0<Unit>
        composer.endReplaceGroup()
        // Each branch opens its own replace group, so switching id replaces the whole subtree
        // instead of reusing another screen's slots.
        when (id) {
            "language" -> {
                composer.startReplaceGroup(-663414432)
                LanguageScreen(back, composer, 0)
                composer.endReplaceGroup()
            }

            "privacy" -> {
                composer.startReplaceGroup(-663410625)
                PrivacyScreen(back, composer, 0)
                composer.endReplaceGroup()
            }

            "feedback" -> {
                composer.startReplaceGroup(-663412782)
                // The token is read at each composition of this branch, not cached with the route.
                FeedbackScreen(account, token(), back, composer, 0)
                composer.endReplaceGroup()
            }

            "vip" -> {
                composer.startReplaceGroup(-663418044)
                VipScreen(account, back, composer, 0)
                composer.endReplaceGroup()
            }

            "keys" -> {
                composer.startReplaceGroup(-663406379)
                val omemo: OmemoService = container.omemo
                composer.startReplaceGroup(-663404099)
                val containerChanged: Boolean = composer.changedInstance(container)
                var rememberedConnection: Any? = composer.rememberedValue()
                // The lambda reads container.sessionRuntime when invoked. It is rebuilt only when
                // the container instance changes, and it sees reconnections without recomposition.
                if (containerChanged || rememberedConnection === Composer.Empty) {
                    // Looks up the current XMPP connection lazily, null when no session is running
                    val connection: Function0<XMPPConnection?> = {
                        val session: XmppSession? = container.sessionRuntime.xmpp()
                        session?.connection()
                    }
                    rememberedConnection = connection
                    composer.updateRememberedValue(connection)
                }
                val connectionProvider = rememberedConnection as Function0<XMPPConnection?>
                composer.endReplaceGroup()
                // The inner group is already closed, and the outer group closes after the screen,
                // so starts and ends stay balanced within this branch.
                KeysBackupScreen(omemo, connectionProvider, back, composer, 0)
                composer.endReplaceGroup()
            }

            "security" -> {
                composer.startReplaceGroup(-663408993)
                SecurityScreen(account, container.mediaCache, back, composer, 0)
                composer.endReplaceGroup()
            }

            "devices" -> {
                composer.startReplaceGroup(-663416312)
                DevicesScreen(account, back, null, composer, 0, 4)
                composer.endReplaceGroup()
            }

            else -> {
                // Unknown ids and "" reach this branch, and the raw id is shown as given.
                composer.startReplaceGroup(-663400305)
                SettingsPlaceholderScreen(id, back, composer, 0)
                composer.endReplaceGroup()
            }
        }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }
}
