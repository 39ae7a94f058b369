/*
 * Builds the navigation drawer's content from the account list, the active index and the dialogs
 * state, then hands everything to DrawerContent. The active account's display name and email are
 * used when present and not blank; otherwise the values from the dialogs UI state fill in. Each
 * action callback is wrapped so that it goes through closeThen with the coroutine scope and drawer
 * state. Each wrapper is remembered across recompositions.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import im.qilin.app.data.AccountSession
import im.qilin.app.data.DialogDto
import kotlinx.coroutines.CoroutineScope

internal class DrawerSheetContent(
    private val accounts: List<AccountSession>,
    private val activeIndex: Int,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val onOpenProfile: () -> Unit,
    private val onAddFriend: () -> Unit,
    private val onOpenContacts: () -> Unit,
    private val stateDelegate: State<DialogsUiState>,
    private val onOpenChat: (DialogDto) -> Unit,
    private val onOpenSettings: () -> Unit,
    private val maxAccounts: Int,
    private val onSwitchAccount: (idx: Int) -> Unit,
    private val onLoginOtherAccount: () -> Unit,
    private val avatar: String,
    private val avatarToken: String
) {
    /**
     * Reads stateDelegate.value while composing, so a change to that State recomposes this
     * content.
     */
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        // getOrNull gives null for an out-of-range activeIndex, such as -1 or accounts.size, so
        // the state's name is used then. A blank name such as "  " also falls back to the state's
        // name.
        val profileName: String = accounts.getOrNull(activeIndex)?.displayName?.takeIf { it.isNotBlank() }
            ?: stateDelegate.value.displayName
        val profileEmail: String = accounts.getOrNull(activeIndex)?.email?.takeIf { it.isNotBlank() }
            ?: stateDelegate.value.email
        // The lambda is rebuilt only when scope, drawerState or the callback changes;
        // otherwise the same instance is reused.
        val onOpenMyProfile: () -> Unit = remember(scope, drawerState, onOpenProfile) {
            { closeThen(scope, drawerState, onOpenProfile) }
        }
        val onAddFriendAction: () -> Unit = remember(scope, drawerState, onAddFriend) {
            { closeThen(scope, drawerState, onAddFriend) }
        }
        val onContactsAction: () -> Unit = remember(scope, drawerState, onOpenContacts) {
            { closeThen(scope, drawerState, onOpenContacts) }
        }
        // The dialogs list is read from stateDelegate when the action runs, not when the lambda is
        // built, so dialogs loaded later are found without rebuilding it. A dialog matches when
        // its id or its kind is "saved", and the first match wins.
        val onMyFiles: () -> Unit = remember(scope, drawerState, stateDelegate, onOpenChat) {
            {
                closeThen(scope, drawerState) {
                    // Opens the saved dialog, or a local placeholder when none is loaded yet.
                    onOpenChat(
                        stateDelegate.value.dialogs.firstOrNull { it.id == "saved" || it.kind == "saved" }
                            ?: DialogDto(id = "saved", title = "草稿", kind = "saved", last = "你的云端存储")
                    )
                }
            }
        }
        val onSettingsAction: () -> Unit = remember(scope, drawerState, onOpenSettings) {
            { closeThen(scope, drawerState, onOpenSettings) }
        }
        // The index is passed straight to onSwitchAccount, and its range is not checked here.
        val onSavedSwitchAccount: (Int) -> Unit = remember(scope, drawerState, onSwitchAccount) {
            { index: Int -> closeThen(scope, drawerState) { onSwitchAccount(index) } }
        }
        val onLoginOtherAction: () -> Unit = remember(scope, drawerState, onLoginOtherAccount) {
            { closeThen(scope, drawerState, onLoginOtherAccount) }
        }
        // The arguments are positional, so their order must match DrawerContent's parameter order.
        DrawerContent(
            profileName, profileEmail, onOpenMyProfile, onAddFriendAction, onContactsAction, onMyFiles,
            onSettingsAction, accounts, activeIndex, maxAccounts, onSavedSwitchAccount, onLoginOtherAction,
            avatar, avatarToken,
        )
    }
}
