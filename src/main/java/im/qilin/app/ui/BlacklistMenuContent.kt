/*
 * Renders one clickable row (icon, gap, label) in a column. Tapping it clears the shared menu
 * state, then calls unblockPeer for the peer's jid on the IO dispatcher inside the given scope. On
 * success the peer leaves the shared peers list and a toast is shown; on failure only another
 * toast is shown.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.R
import im.qilin.app.data.AccountProfile
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Dropdown entry that closes the menu and removes the peer from the blacklist. */
@Composable
internal fun ColumnScope.BlacklistMenuContent(
    peer: AccountRepository.BlockedPeer,
    scope: CoroutineScope,
    repo: AccountRepository,
    profile: State<AccountProfile>,
    title: String,
    context: Context,
    menu: MutableState<AccountRepository.BlockedPeer?>,
    peers: MutableState<List<AccountRepository.BlockedPeer>>,
) {
    Row(
        Modifier.clickable {
            // Cleared before the call starts, so the menu closes at once, whether or not the
            // unblock later succeeds.
            menu.value = null
            scope.launch {
                // The repository call runs off the main thread; the code after it resumes on the
                // scope's own context to update state and show toasts.
                val ok = withContext(Dispatchers.IO) {
                    repo.unblockPeer(peer.jid, profile.value.displayName, title)
                }
                if (ok) {
                    // Filters by jid, so every entry with that jid is dropped; assigning a new
                    // list notifies readers of peers.
                    peers.value = peers.value.filter { it.jid != peer.jid }
                    showToast(context, "已移出黑名单")
                } else showToast(context, "移出黑名单没有成功")
            }
        }.padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painter = painterResource(R.drawable.ic_nav_user_forbid_line), contentDescription = null, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        Text("移出黑名单", color = WebColors.ink, fontSize = 15.sp)
    }
}
