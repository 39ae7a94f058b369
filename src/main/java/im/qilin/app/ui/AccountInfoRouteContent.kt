package im.qilin.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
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
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        i: Int,
    ) {
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(
                -1772457328,
                i,
                -1,
                "im.qilin.app.ui.AppNav.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:528)"
            )
        }
        val repo: AccountRepository = account
        // The token is read on every recomposition, so the screen sees the latest value after it
        // changes.
        val currentToken: String = token()

        // Each navigation callback is remembered and rebuilt only when the controller instance changes
        composer.startReplaceGroup(-663385438)
        // Each group keys on nav's identity. Swapping the controller rebuilds all seven lambdas,
        // so none keeps a reference to the old one.
        val backChanged: Boolean = composer.changedInstance(nav)
        var rememberedBack: Any? = composer.rememberedValue()
        if (backChanged || rememberedBack === Composer.Empty) {
            val popBack: Function0<Unit> = { nav.popBackStack() }
            rememberedBack = popBack
            composer.updateRememberedValue(popBack)
        }
        val onBack = rememberedBack as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(-663383856)
        val profileChanged: Boolean = composer.changedInstance(nav)
        var rememberedProfile: Any? = composer.rememberedValue()
        if (profileChanged || rememberedProfile === Composer.Empty) {
            val openProfile: Function0<Unit> = { nav.navigate("profile-edit") }
            rememberedProfile = openProfile
            composer.updateRememberedValue(openProfile)
        }
        val onNavigateEditProfile = rememberedProfile as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(-663381682)
        val addFriendChanged: Boolean = composer.changedInstance(nav)
        var rememberedAddFriend: Any? = composer.rememberedValue()
        if (addFriendChanged || rememberedAddFriend === Composer.Empty) {
            // These route strings must match destinations registered with the controller.
            // Navigation throws IllegalArgumentException for a route it does not know.
            val openAddFriend: Function0<Unit> = { nav.navigate("add-friend") }
            rememberedAddFriend = openAddFriend
            composer.updateRememberedValue(openAddFriend)
        }
        val onAddFriend = rememberedAddFriend as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(-663379603)
        val groupChanged: Boolean = composer.changedInstance(nav)
        var rememberedGroup: Any? = composer.rememberedValue()
        if (groupChanged || rememberedGroup === Composer.Empty) {
            val openNewGroup: Function0<Unit> = { nav.navigate("new-group") }
            rememberedGroup = openNewGroup
            composer.updateRememberedValue(openNewGroup)
        }
        val onCreateGroup = rememberedGroup as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(-663377489)
        val channelChanged: Boolean = composer.changedInstance(nav)
        var rememberedChannel: Any? = composer.rememberedValue()
        if (channelChanged || rememberedChannel === Composer.Empty) {
            val openNewChannel: Function0<Unit> = { nav.navigate("new-channel") }
            rememberedChannel = openNewChannel
            composer.updateRememberedValue(openNewChannel)
        }
        val onCreateChannel = rememberedChannel as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(-663375280)
        val chatroomChanged: Boolean = composer.changedInstance(nav)
        var rememberedChatroom: Any? = composer.rememberedValue()
        if (chatroomChanged || rememberedChatroom === Composer.Empty) {
            val openNewChatroom: Function0<Unit> = { nav.navigate("new-chatroom") }
            rememberedChatroom = openNewChatroom
            composer.updateRememberedValue(openNewChatroom)
        }
        val onCreateChatroom = rememberedChatroom as Function0<Unit>
        composer.endReplaceGroup()

        composer.startReplaceGroup(-663373289)
        val vipChanged: Boolean = composer.changedInstance(nav)
        var rememberedVip: Any? = composer.rememberedValue()
        if (vipChanged || rememberedVip === Composer.Empty) {
            // This is the same VIP sub-route the proxy screen opens, so both entry points land on
            // one destination.
            val openVip: Function0<Unit> = { nav.navigate(Routes.settingsSub("vip")) }
            rememberedVip = openVip
            composer.updateRememberedValue(openVip)
        }
        val onPurchaseVip = rememberedVip as Function0<Unit>
        composer.endReplaceGroup()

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
            composer,
            0
        )
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }
}
