/*
 * Reads the repository's profile and VIP flows with lifecycle-aware collection, so the page
 * redraws whenever the repository publishes new values and stops collecting while the screen is
 * not at least started. A LaunchedEffect keyed on the token runs refreshAccountInfo on the IO
 * dispatcher when the page enters composition, and again if the token changes. Because runCatching
 * swallows any failure, the page keeps showing whatever the flows held before. Everything the user
 * can act on leaves through the callback parameters, so this composable navigates nowhere itself.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.qilin.app.R
import im.qilin.app.data.AccountProfile
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "个人信息" page: avatar, name and VIP state, the copyable profile rows, then shortcuts to add a
 * friend, create a group / channel / chatroom and open VIP. Profile, VIP and storage are refreshed
 * from the server each time the page opens; the edit button opens the profile editor, and
 * [onShowQr], when given, opens the QR page of the account's share link.
 */
@Composable
fun AccountInfoScreen(
    repo: AccountRepository,
    token: String,
    onBack: () -> Unit,
    onEditProfile: () -> Unit,
    onAddFriend: () -> Unit,
    onCreateGroup: () -> Unit,
    onCreateChannel: () -> Unit,
    onCreateChatroom: () -> Unit,
    onPurchaseVip: () -> Unit,
    chatRepository: ChatRepository,
    onShowQr: ((AccountProfile) -> Unit)? = null,
) {
    val context = LocalContext.current
    val clip = LocalClipboardManager.current
    // Kept as a State instead of a delegated value because AccountInfoRows takes the State itself.
    // The QR action reads profile.value when tapped, so it gets the profile current at tap time
    // rather than the one from composition.
    val profile = repo.profile.collectAsStateWithLifecycle()
    val vip by repo.vip.collectAsStateWithLifecycle()
    // A failed refresh keeps the cached values on screen.
    LaunchedEffect(token) { runCatching { withContext(Dispatchers.IO) { refreshAccountInfo(repo) } } }
    DeckScaffold(
        topBar = {
            DeckTopBar("个人信息", onBack) {
                DeckIconButton(R.drawable.ic_nav_edit, "编辑", onEditProfile)
            }
        },
        contentPadding = PaddingValues(12.dp),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            QilinAvatar(
                name = profile.value.displayName,
                jid = profile.value.jid,
                avatarUrl = profile.value.avatar,
                size = 88.dp,
                fontSize = 36.sp,
                token = token,
            )
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank or whitespace-only display name falls back to the not-set placeholder.
                Text(
                    profile.value.displayName.ifBlank { "未设置昵称" },
                    color = WebColors.ink,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                // With no VIP data, an empty badge string is passed.
                PlanBadge(vip?.badge.orEmpty())
            }
            // Copied into a plain local because a delegated local cannot be smart-cast, and the
            // when below needs plan to be non-null after the null check.
            val plan = vip
            // Keeps the first ten characters, so a timestamp of the form yyyy-MM-ddTHH:mm:ss shows
            // only yyyy-MM-dd. A null or empty end gives an empty string and selects the
            // title-only branch.
            val until = plan?.currentPeriodEnd.orEmpty().take(10)
            Text(
                when {
                    // An inactive plan reads as an ordinary user even if it still has a title or
                    // an end date.
                    plan == null || !plan.active -> "普通用户"
                    until.isBlank() -> plan.title.ifBlank { "会员" }
                    else -> plan.title.ifBlank { "会员" } + " · 至 $until"
                },
                color = WebColors.hint,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        SideCard {
            AccountInfoRows(context, clip, profile)
        }
        SideCard {
            SideNavRow(R.drawable.ic_nav_user_add, SideTone.friend, "添加好友", action = onAddFriend)
            SideNavRow(R.drawable.ic_nav_menu_group, SideTone.group, "创建群聊", action = onCreateGroup)
            SideNavRow(R.drawable.ic_nav_menu_channel, SideTone.channel, "创建频道", action = onCreateChannel)
            SideNavRow(R.drawable.ic_dialog_chatroom, SideTone.link, "创建聊天室", false, action = onCreateChatroom)
        }
        // The QR card is left out entirely when no callback is given.
        if (onShowQr != null) {
            SideCard {
                // The QR carries this account's share link (custom ID, else the number).
                SideNavRow(R.drawable.ic_nav_planet_line, SideTone.mail, "我的二维码", false, action = { onShowQr(profile.value) })
            }
        }
        SideCard {
            SideNavRow(R.drawable.ic_nav_vip_line, SideTone.vip, "麒麟会员", false, action = onPurchaseVip)
        }
    }
}
