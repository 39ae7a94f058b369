/*
 * Draws one CardDialogRow per directory hit in the shared hits state, in list order. Rows for
 * friends open that friend on click. Every row carries its own AddFriendButtonContent as the
 * trailing slot. State is read through getAddFriendHits during composition, so changes to hits
 * recompose the list.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountParsers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DirectoryHit
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.CoroutineScope

internal class AddFriendListContent(
    private val hits: MutableState<List<DirectoryHit>>,
    private val token: String,
    private val onOpenFriend: (DirectoryHit) -> Unit,
    private val scope: CoroutineScope,
    private val repo: AccountRepository,
    private val xmpp: () -> XmppSession?,
    private val onFriendsChanged: () -> Unit,
    private val context: Context,
    private val busyJid: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val addFriendHits = getAddFriendHits(hits)
        // With an empty list the loop never runs and nothing is drawn.
        for ((index, entry) in addFriendHits.withIndex()) {
            val item = entry
            val title = item.displayName
            val subtitle = AccountParsers.hitSubtitle(item)
            val jid = item.jid
            val planKey = item.planKey
            // This is true only for the final index and is passed as last. With 3 hits, only index
            // 2 gets true.
            val showDivider = index == addFriendHits.lastIndex
            // Non-friend rows get a null handler, so only friend rows are clickable. Adding a
            // non-friend goes through the trailing button instead.
            val onClick: (() -> Unit)? =
                if (item.friend) {
                    // Keyed on the callback and the item, so the lambda is reused across
                    // recompositions for the same hit.
                    remember(onOpenFriend, item) { { onOpenFriend(item) } }
                } else {
                    null
                }
            // The trailing action is given this item. Each row's button therefore acts on its
            // own hit while sharing busyJid and hits with the other rows.
            val trailing = AddFriendButtonContent(
                hit = item,
                scope = scope,
                repo = repo,
                xmpp = xmpp,
                onFriendsChanged = onFriendsChanged,
                context = context,
                busyJid = busyJid,
                hits = hits,
            )
            CardDialogRow(
                name = title,
                sub = subtitle,
                seed = jid,
                planKey = planKey,
                last = showDivider,
                token = token,
                onClick = onClick,
                trailing = { trailing() },
            )
        }
    }
}
