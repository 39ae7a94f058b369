/*
 * Shows at most one top-bar icon button, and only while the page is Main: self edit, the edit
 * page, or the add-friend page.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.qilin.app.R

@Composable
internal fun RowScope.ChatInfoDeckTopBarActions(
    self: Boolean,
    onEditSelf: () -> Unit,
    canManage: Boolean,
    page: MutableState<InfoPage>,
    stranger: Boolean,
) {
    if (page.value != InfoPage.Main) return
    // The checks run in order, so self beats canManage, which beats stranger; if none is true, no
    // button appears.
    if (self) {
        DeckIconButton(R.drawable.ic_nav_edit, "编辑", onEditSelf)
    } else if (canManage) {
        DeckIconButton(R.drawable.ic_nav_edit, "编辑", { page.value = InfoPage.Edit })
    } else if (stranger) {
        DeckIconButton(R.drawable.ic_nav_user_add, "添加好友", { page.value = InfoPage.AddFriend })
    }
}
