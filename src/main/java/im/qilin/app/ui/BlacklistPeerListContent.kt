/*
 * Draws one row per blocked peer in a column: a CardDialogRow inside a Box, with a DropdownMenu
 * anchored to that row. The shared menu state holds the peer whose menu is open. A row click sets
 * it and dismissing clears it. The menu items come from BlacklistMenuContent, which is handed both
 * the menu and the peers state so its actions can change them.
 */
package im.qilin.app.ui

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment

import im.qilin.app.data.AccountProfile
import im.qilin.app.data.AccountRepository

import kotlinx.coroutines.CoroutineScope

internal class BlacklistPeerListContent(
    private val peers: MutableState<List<AccountRepository.BlockedPeer>>,
    private val menu: MutableState<AccountRepository.BlockedPeer?>,
    private val scope: CoroutineScope,
    private val repo: AccountRepository,
    private val profile: State<AccountProfile>,
    private val context: Context,
) {
    @Composable
    fun ColumnScope.Content() {
        peers.value.forEachIndexed { index, p ->
            val name = if (p.suspended) "已注销账号" else p.displayName.ifBlank { p.jid.substringBefore("@") }
            val publicId = if (p.suspended) "" else p.publicId
            Box(contentAlignment = Alignment.TopStart) {
                CardDialogRow(
                    name = name,
                    sub = when {
                        p.suspended -> "已注销"
                        publicId.isBlank() -> ""
                        else -> "@$publicId"
                    },
                    seed = p.jid,
                    avatar = if (p.suspended) "" else p.avatar,
                    deleted = p.suspended,
                    last = index == peers.value.lastIndex,
                    onClick = { menu.value = p },
                )
                DropdownMenu(
                    expanded = menu.value?.jid == p.jid,
                    onDismissRequest = { menu.value = null },
                    content = {
                        BlacklistMenuContent(p, scope, repo, profile, name, context, menu, peers)
                    }
                )
            }
        }
    }
}
