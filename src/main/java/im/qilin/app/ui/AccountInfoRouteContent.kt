package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer
import im.qilin.app.data.AccountRepository

/**
 * Account info destination. Every callback here only navigates, and each is remembered against the
 * controller instance.
 */
internal class AccountInfoRouteContent(
    private val account: AccountRepository,
    private val token: () -> String,
    private val nav: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val repo: AccountRepository = account
        // The token is read on every recomposition, so the screen sees the latest value after it
        // changes.
        val currentToken: String = token()

        // Each navigation callback is remembered and rebuilt only when the controller instance changes.
        // Each group keys on nav's identity. Swapping the controller rebuilds all seven lambdas,
        // so none keeps a reference to the old one.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }

        val onNavigateEditProfile: () -> Unit = remember(nav) { { nav.navigate("profile-edit") } }

        // These route strings must match destinations registered with the controller.
        // Navigation throws IllegalArgumentException for a route it does not know.
        val onAddFriend: () -> Unit = remember(nav) { { nav.navigate("add-friend") } }

        val onCreateGroup: () -> Unit = remember(nav) { { nav.navigate("new-group") } }

        val onCreateChannel: () -> Unit = remember(nav) { { nav.navigate("new-channel") } }

        val onCreateChatroom: () -> Unit = remember(nav) { { nav.navigate("new-chatroom") } }

        // This is the same VIP sub-route the proxy screen opens, so both entry points land on
        // one destination.
        val onPurchaseVip: () -> Unit = remember(nav) { { nav.navigate(Routes.settingsSub("vip")) } }

        // chatRepository() is called on every recomposition rather than remembered, so any cost it
        // has recurs on each pass.
        val chatRepository = container.chatRepository()
        AccountInfoScreen(
            repo,
            currentToken,
            onBack,
            onNavigateEditProfile,
            onAddFriend,
            onCreateGroup,
            onCreateChannel,
            onCreateChatroom,
            onPurchaseVip,
            chatRepository,
            onShowQr = { profile ->
                // Share links are the site origin plus the custom ID, or the number without one.
                val link = shareOriginOf(container.sessionStore.apiBase) + "/" + profile.publicId.ifBlank { profile.id }
                nav.navigate(Routes.qr("我的二维码", link))
            },
        )
    }
}
