/*
 * Wraps a later call to drawerContentRestart as a Function2<Composer, Int, Unit>. displayName and
 * email are stored by the constructor. The other parameters are copied into private fields by
 * hand. invoke passes all of them on together with the composer and changed values of each call.
 * No field is reassigned, so repeated calls always draw the same drawer content.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composer
import im.qilin.app.data.AccountSession

/**
 * Captures the drawer content arguments so it can be run again later with the same displayName,
 * email, callbacks and flags.
 */
class RestartDrawerContent(
    private val displayName: String,
    private val email: String,
    onOpenProfile: () -> Unit,
    onAddFriend: () -> Unit,
    onOpenContacts: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenSettings: () -> Unit,
    accounts: List<AccountSession>,
    activeIndex: Int,
    maxAccounts: Int,
    onSwitchAccount: (index: Int) -> Unit,
    onLoginOtherAccount: () -> Unit,
    avatar: String,
    avatarToken: String,
    changedFlagsLow: Int,
    changedFlagsHigh: Int,
    defaultFlags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * These copies are what invoke reads; plain constructor parameters are not visible to it.
     */
    private val onOpenProfile: () -> Unit = onOpenProfile
    private val onAddFriend: () -> Unit = onAddFriend
    private val onOpenContacts: () -> Unit = onOpenContacts
    private val onOpenChat: () -> Unit = onOpenChat
    private val onOpenSettings: () -> Unit = onOpenSettings
    private val accounts: List<AccountSession> = accounts
    private val activeIndex: Int = activeIndex
    private val maxAccounts: Int = maxAccounts
    private val onSwitchAccount: (index: Int) -> Unit = onSwitchAccount
    private val onLoginOtherAccount: () -> Unit = onLoginOtherAccount
    private val avatar: String = avatar
    private val avatarToken: String = avatarToken
    /**
     * The flag Ints are passed on as they are, and this class never changes or combines them.
     */
    private val changedFlagsLow: Int = changedFlagsLow
    private val changedFlagsHigh: Int = changedFlagsHigh
    private val defaultFlags: Int = defaultFlags

    /**
     * Only composer and changed vary from call to call.
     */
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {

        // The order must match drawerContentRestart. Adjacent callbacks and the three flag Ints
        // share types, so a reordering compiles but wires the wrong action.
        drawerContentRestart(displayName, email, onOpenProfile, onAddFriend, onOpenContacts, onOpenChat, onOpenSettings, accounts, activeIndex, maxAccounts, onSwitchAccount, onLoginOtherAccount, avatar, avatarToken, changedFlagsLow, changedFlagsHigh, defaultFlags, composer, changed)
    }
}
