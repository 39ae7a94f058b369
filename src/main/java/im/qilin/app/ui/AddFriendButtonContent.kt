/*
 * Renders the trailing action for one directory hit. A hit already marked as a friend or as
 * pending gets a fixed hint label, and any other hit gets an add pill that calls requestAddFriend.
 * The busyJid state is shared with every other row, so it coordinates in-flight requests across
 * the list.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DirectoryHit
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.CoroutineScope

internal class AddFriendButtonContent(
    private val hit: DirectoryHit,
    private val scope: CoroutineScope,
    private val repo: AccountRepository,
    private val xmpp: () -> XmppSession?,
    private val onFriendsChanged: () -> Unit,
    private val context: Context,
    private val busyJid: MutableState<String>,
    private val hits: MutableState<List<DirectoryHit>>,
) {
    @Composable
    operator fun invoke() {
        // The friend flag is checked before pending, so a hit with both flags set shows the friend
        // label.
        if (hit.friend) {
            Text(
                text = "已是好友",
                color = WebColors.hint,
                fontSize = 13.sp,
            )
        } else if (hit.pending) {
            Text(
                text = "已发送申请",
                color = WebColors.hint,
                fontSize = 13.sp,
            )
        } else {
            val green = WebColors.green
            // Keyed on the inputs that requestAddFriend uses apart from the two state holders, so
            // the click lambda is rebuilt only when one of those changes.
            val onAdd = remember(scope, repo, xmpp, onFriendsChanged, context, hit) {
                {
                    requestAddFriend(
                        scope,
                        busyJid,
                        xmpp,
                        onFriendsChanged,
                        context,
                        repo,
                        hits,
                        hit,
                    )
                }
            }
            SmallPill(
                label = "加为好友",
                ringColor = green,
                textColor = green,
                onClick = onAdd,
                enabled = getAddFriendBusyJid(busyJid).isEmpty(),
                busy = getAddFriendBusyJid(busyJid) == hit.jid,
                busyLabel = "发送中…",
            )
        }
    }
}
