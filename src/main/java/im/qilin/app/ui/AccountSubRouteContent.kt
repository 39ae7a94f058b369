/*
 * Picks a settings sub-page by the "id" argument of the back-stack entry and shows its screen,
 * with anything unrecognised going to a placeholder. One back callback, which pops the controller,
 * is shared by every branch. Some screens also get the account repository, the current token or
 * services taken from the app container.
 */
package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer
import im.qilin.app.crypto.OmemoService
import im.qilin.app.data.AccountRepository
import im.qilin.xmpp.XmppSession
import org.jivesoftware.smack.XMPPConnection

internal class AccountSubRouteContent(
    private val nav: NavHostController,
    private val account: AccountRepository,
    private val token: () -> String,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Missing arguments or a missing id give "", which matches no branch and so shows the
        // placeholder.
        val id: String = entry.arguments?.getString("id") ?: ""
        // It is keyed on nav, so a new controller instance gets a fresh lambda.
        val back: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Each branch is its own group, so switching id replaces the whole subtree instead of
        // reusing another screen's slots.
        when (id) {
            "language" -> {
                LanguageScreen(back)
            }

            "privacy" -> {
                PrivacyScreen(back)
            }

            "feedback" -> {
                // token() is read again on each recomposition, so the screen gets the current
                // value.
                FeedbackScreen(account, token(), back)
            }

            "vip" -> {
                VipScreen(account, back)
            }

            "keys" -> {
                val omemo: OmemoService = container.omemo
                // The provider is remembered per container. It reads the session only when called
                // and holds no connection itself, so a session started later is still seen.
                val connectionProvider: () -> XMPPConnection? = remember(container) {
                    // Looks up the current XMPP connection lazily, null when no session is running
                    {
                        val session: XmppSession? = container.sessionRuntime.xmpp()
                        session?.connection()
                    }
                }
                KeysBackupScreen(omemo, connectionProvider, back)
            }

            "security" -> {
                SecurityScreen(account, container.mediaCache, back)
            }

            "devices" -> {
                DevicesScreen(account, back, null)
            }

            "storage" -> {
                // The paid cloud-storage page; the settings home opens it with this id.
                PaidStorageScreen(account, container.chatRepository(), token(), back)
            }

            else -> {
                // The raw id is passed on, so the placeholder can show which page was asked for.
                SettingsPlaceholderScreen(id, back)
            }
        }
    }
}
