/*
 * Shows a more-options icon in the contacts top bar that opens a popover menu with four creation
 * actions. Whether the menu is open is held in the caller's moreOpen state: the icon sets it to
 * true and the popover's dismissal sets it to false. Each menu entry calls one of the callbacks
 * passed to the constructor.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.qilin.app.R

/** 通讯录顶栏右侧"更多"菜单（ContactsScreen 内 DeckTopBar 的 actions）。 */
internal class ContactsTopBarActions(
  private val onAddFriend: () -> Unit,
  private val onNewGroup: () -> Unit,
  private val onNewChannel: () -> Unit,
  private val onNewChatroom: () -> Unit,
  private val moreOpen: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    // The Box groups the icon and its popover so they form a single element in the top bar's row.
    Box {
      // The tap only changes the shared state, and the popover then shows on recomposition because
      // it reads moreOpen.value.
      DeckIconButton(R.drawable.ic_nav_more, "更多", { moreOpen.value = true })
      WebPopover(
        open = moreOpen.value,
        onDismiss = { moreOpen.value = false },
        items = listOf(
          PopItem(R.drawable.ic_nav_menu_user_add, "添加好友", onClick = onAddFriend),
          PopItem(R.drawable.ic_nav_menu_group, "新建群聊", onClick = onNewGroup),
          PopItem(R.drawable.ic_nav_menu_channel, "新建频道", onClick = onNewChannel),
          PopItem(R.drawable.ic_dialog_chatroom, "新建聊天室", onClick = onNewChatroom),
        ),
      )
    }
  }
}
