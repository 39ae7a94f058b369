/*
 * Wraps a later call to dialogsScreenRestart as a Function2<Composer, Int, Unit>. The constructor
 * keeps every dialogs screen argument in a private field. invoke passes them on together with the
 * composer and changed values it receives on each call. The stored fields never change, so every
 * call runs the screen with the same arguments.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composer
import im.qilin.app.data.AccountSession
import im.qilin.app.data.DialogDto
import im.qilin.app.data.PeerNames

/**
 * Holds every argument of the dialogs screen so it can be run again later with the same values.
 * invoke forwards them unchanged and in the same order.
 */
class RestartDialogsScreen(
    private val model: DialogsViewModel,
    private val presence: Map<*, *>,
    onOpenProfile: () -> Unit,
    onAddFriend: () -> Unit,
    onOpenContacts: () -> Unit,
    onAction5: () -> Unit,
    onOpenSettings: () -> Unit,
    onAction7: () -> Unit,
    onOpenChat: (DialogDto) -> Unit,
    accounts: List<AccountSession>,
    activeIndex: Int,
    maxAccounts: Int,
    onSwitchAccount: (index: Int) -> Unit,
    onLoginOtherAccount: () -> Unit,
    names: PeerNames,
    avatar: String,
    avatarToken: String,
    changedFlagsLow: Int,
    changedFlagsHigh: Int,
    defaultFlags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The constructor parameters are copied into private fields because invoke can only read what
     * the object keeps; model and presence are already stored by the constructor itself.
     */
    private val onOpenProfile: () -> Unit = onOpenProfile
    private val onAddFriend: () -> Unit = onAddFriend
    private val onOpenContacts: () -> Unit = onOpenContacts
    private val onAction5: () -> Unit = onAction5
    private val onOpenSettings: () -> Unit = onOpenSettings
    private val onAction7: () -> Unit = onAction7
    private val onOpenChat: (DialogDto) -> Unit = onOpenChat
    private val accounts: List<AccountSession> = accounts
    private val activeIndex: Int = activeIndex
    private val maxAccounts: Int = maxAccounts
    private val onSwitchAccount: (index: Int) -> Unit = onSwitchAccount
    private val onLoginOtherAccount: () -> Unit = onLoginOtherAccount
    private val names: PeerNames = names
    private val avatar: String = avatar
    private val avatarToken: String = avatarToken
    /**
     * The three flag Ints are stored as given and only passed on; nothing here reads or combines
     * them.
     */
    private val changedFlagsLow: Int = changedFlagsLow
    private val changedFlagsHigh: Int = changedFlagsHigh
    private val defaultFlags: Int = defaultFlags

    /**
     * composer and changed come new from each caller, while every other argument comes from the
     * fields.
     */
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {

        // The argument order must match dialogsScreenRestart exactly. Many neighbouring parameters
        // share a type, so swapping two () -> Unit or Int values would still compile but route the
        // wrong action.
        dialogsScreenRestart(model, presence, onOpenProfile, onAddFriend, onOpenContacts, onAction5, onOpenSettings, onAction7, onOpenChat, accounts, activeIndex, maxAccounts, onSwitchAccount, onLoginOtherAccount, names, avatar, avatarToken, changedFlagsLow, changedFlagsHigh, defaultFlags, composer, changed)
    }
}
