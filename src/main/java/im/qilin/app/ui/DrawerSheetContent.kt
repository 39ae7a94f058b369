package im.qilin.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import im.qilin.app.data.AccountSession
import im.qilin.app.data.DialogDto
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the drawer sheet body. It picks the profile text, wraps each callback so it goes through
 * closeThen with the drawer state, and hands everything to DrawerContent.
 */
internal class DrawerSheetContent(
    private val accounts: List<AccountSession>,
    private val activeIndex: Int,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val onOpenProfile: () -> Unit,
    private val onAddFriend: () -> Unit,
    private val onOpenContacts: () -> Unit,
    private val stateDelegate: State<DialogsUiState>,
    private val onOpenChat: (im.qilin.app.data.DialogDto) -> Unit,
    private val onOpenSettings: () -> Unit,
    private val maxAccounts: Int,
    private val onSwitchAccount: (idx: Int) -> Unit,
    private val onLoginOtherAccount: () -> Unit,
    private val avatar: String,
    private val avatarToken: String
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        sheetScope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {

        // Skips the whole body when the changed flags mark the input as unchanged and the composer
        // allows skipping.
        if (((changed and 0b010001) == 16) && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-678108042, changed, -1, "im.qilin.app.ui.DialogsScreen.<anonymous>.<anonymous> (DialogsScreen.kt:159)")
            }
            // The active account's name wins. If activeIndex is out of range (for example -1) or
            // the name is blank, the name from the UI state is used instead.
            val profileName: String = accounts.getOrNull(activeIndex)?.displayName?.takeIf { it.isNotBlank() }
                ?: stateDelegate.value.displayName
            // Uses the same fallback rule as the name, applied to email on its own, so a name and
            // an email can come from different sources.
            val profileEmail: String = accounts.getOrNull(activeIndex)?.email?.takeIf { it.isNotBlank() }
                ?: stateDelegate.value.email
            // Each remembered lambda gets its own replace group so its remembered slot stays
            // paired with its own keys.
            composer.startReplaceGroup(1084461763)
            // The lambda is rebuilt only when scope, drawerState or the callback changes;
            // otherwise the same instance is reused. Uses or rather than ||, so every changed()
            // call runs each time.
            val profileInvalid = composer.changedInstance(scope) or composer.changed(drawerState) or composer.changed(onOpenProfile)
            var rememberedProfile: Any? = composer.rememberedValue()
            if (profileInvalid || rememberedProfile === Composer.Empty) {
                rememberedProfile = { closeThen(scope, drawerState, onOpenProfile) }
                composer.updateRememberedValue(rememberedProfile)
            }
            val onOpenMyProfile: () -> Unit = rememberedProfile as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(1084463809)
            val addFriendInvalid = composer.changedInstance(scope) or composer.changed(drawerState) or composer.changed(onAddFriend)
            var rememberedAddFriend: Any? = composer.rememberedValue()
            if (addFriendInvalid || rememberedAddFriend === Composer.Empty) {
                rememberedAddFriend = { closeThen(scope, drawerState, onAddFriend) }
                composer.updateRememberedValue(rememberedAddFriend)
            }
            val onAddFriendAction: () -> Unit = rememberedAddFriend as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(1084465764)
            val contactsInvalid = composer.changedInstance(scope) or composer.changed(drawerState) or composer.changed(onOpenContacts)
            var rememberedContacts: Any? = composer.rememberedValue()
            if (contactsInvalid || rememberedContacts === Composer.Empty) {
                rememberedContacts = { closeThen(scope, drawerState, onOpenContacts) }
                composer.updateRememberedValue(rememberedContacts)
            }
            val onContactsAction: () -> Unit = rememberedContacts as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(1084468323)
            // stateDelegate is also a key. The lambda reads stateDelegate.value only when clicked,
            // so it searches the dialog list current at that moment.
            val myFilesInvalid = composer.changedInstance(scope) or composer.changed(drawerState) or composer.changed(stateDelegate) or composer.changed(onOpenChat)
            var rememberedMyFiles: Any? = composer.rememberedValue()
            if (myFilesInvalid || rememberedMyFiles === Composer.Empty) {
                // The first dialog whose id or kind is "saved" wins. If the list is empty, the
                // placeholder is opened.
                rememberedMyFiles = {
                    closeThen(scope, drawerState) {
                        // Opens the saved dialog, or a local placeholder when none is loaded yet.
                        onOpenChat(
                            stateDelegate.value.dialogs.firstOrNull { it.id == "saved" || it.kind == "saved" }
                                ?: DialogDto(id = "saved", name = "草稿", kind = "saved", preview = "你的云端存储", pinned = true)
                        )
                    }
                }
                composer.updateRememberedValue(rememberedMyFiles)
            }
            val onMyFiles: () -> Unit = rememberedMyFiles as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(1084488196)
            val settingsInvalid = composer.changedInstance(scope) or composer.changed(drawerState) or composer.changed(onOpenSettings)
            var rememberedSettings: Any? = composer.rememberedValue()
            if (settingsInvalid || rememberedSettings === Composer.Empty) {
                rememberedSettings = { closeThen(scope, drawerState, onOpenSettings) }
                composer.updateRememberedValue(rememberedSettings)
            }
            val onSettingsAction: () -> Unit = rememberedSettings as () -> Unit
            composer.endReplaceGroup()
            // These are plain pass-through values with nothing to remember.
            val savedAccounts: List<AccountSession> = accounts
            val savedActiveIndex: Int = activeIndex
            val savedMaxAccounts: Int = maxAccounts
            composer.startReplaceGroup(1084494744)
            val switchInvalid = composer.changedInstance(scope) or composer.changed(drawerState) or composer.changed(onSwitchAccount)
            var rememberedSwitch: Any? = composer.rememberedValue()
            if (switchInvalid || rememberedSwitch === Composer.Empty) {
                // Takes the index at call time, so one remembered lambda serves every account row.
                rememberedSwitch = { index: Int -> closeThen(scope, drawerState) { onSwitchAccount(index) } }
                composer.updateRememberedValue(rememberedSwitch)
            }
            val onSavedSwitchAccount: (Int) -> Unit = rememberedSwitch as (Int) -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(1084497705)
            val loginOtherInvalid = composer.changedInstance(scope) or composer.changed(drawerState) or composer.changed(onLoginOtherAccount)
            var rememberedLoginOther: Any? = composer.rememberedValue()
            if (loginOtherInvalid || rememberedLoginOther === Composer.Empty) {
                rememberedLoginOther = { closeThen(scope, drawerState, onLoginOtherAccount) }
                composer.updateRememberedValue(rememberedLoginOther)
            }
            val onLoginOtherAction: () -> Unit = rememberedLoginOther as () -> Unit
            composer.endReplaceGroup()
            DrawerContent(profileName, profileEmail, onOpenMyProfile, onAddFriendAction, onContactsAction, onMyFiles, onSettingsAction, savedAccounts, savedActiveIndex, savedMaxAccounts, onSavedSwitchAccount, onLoginOtherAction, avatar, avatarToken, composer, 0, 0, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
