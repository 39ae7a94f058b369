/*
 * Lays out the drawer as one vertically scrolling column. It holds a profile header for the active
 * account, a row per signed-in account, an optional add-account row, and then fixed menu rows
 * built with DrawerRow and separated by DrawerDivider lines. The active account is found by its
 * position in accounts. The header's avatar prefers the avatar argument over that account's own
 * avatar.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.R
import im.qilin.app.data.AccountSession

/**
 * Side drawer of the dialog list: the active profile (tap opens it), every signed-in account (tap
 * switches, the active one is checked), "add account" while the roster is below [maxAccounts],
 * then the menu: add friend, contacts, saved files and settings.
 */
@Composable
fun DrawerContent(
    displayName: String,
    email: String,
    onOpenProfile: () -> Unit,
    onAddFriend: () -> Unit,
    onOpenContacts: () -> Unit,
    onOpenMyFiles: () -> Unit,
    onOpenSettings: () -> Unit,
    accounts: List<AccountSession>,
    activeIndex: Int,
    maxAccounts: Int,
    onSwitchAccount: (Int) -> Unit,
    onLoginOtherAccount: () -> Unit,
    avatar: String,
    avatarToken: String?,
) {
    // An activeIndex outside the list gives null. The header then uses an empty jid and only the
    // avatar argument for its picture.
    val active = accounts.getOrNull(activeIndex)
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
    ) {
        // Profile header.
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenProfile)
                .padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 16.dp)
        ) {
            // The header passes avatarToken, which may be null, while the account rows below pass
            // each account's own token.
            QilinAvatar(
                name = displayName,
                jid = active?.jid.orEmpty(),
                avatarUrl = avatar.ifBlank { active?.avatar.orEmpty() },
                size = 64.dp,
                fontSize = 26.sp,
                token = avatarToken,
            )
            Spacer(Modifier.height(12.dp))
            // Name and email are each limited to one ellipsized line, so long values never make
            // the header taller.
            Text(displayName, color = WebColors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (email.isNotBlank()) {
                Text(email, color = WebColors.hint, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        DrawerDivider()
        // Accounts.
        accounts.forEachIndexed { index, account ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onSwitchAccount(index) }
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank display name falls back to the email, for both the avatar and the label.
                // The row's click reports its index in accounts, not an id, so the callback must
                // read it against the same list.
                QilinAvatar(
                    name = account.displayName.ifBlank { account.email },
                    jid = account.jid,
                    avatarUrl = account.avatar,
                    size = 32.dp,
                    fontSize = 14.sp,
                    token = account.token,
                )
                Spacer(Modifier.width(16.dp))
                Text(
                    account.displayName.ifBlank { account.email },
                    modifier = Modifier.weight(1f),
                    color = WebColors.ink,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // When activeIndex matches no row, no account is checked.
                if (index == activeIndex) {
                    Icon(Icons.Filled.Check, contentDescription = "当前帐号", tint = WebColors.green, modifier = Modifier.size(20.dp))
                }
            }
        }
        // A maxAccounts below 1 is treated as 1, so the add row still shows when no account is
        // signed in. With maxAccounts 3 the row shows for 0, 1 or 2 accounts and hides at 3.
        if (accounts.size < maxAccounts.coerceAtLeast(1)) {
            DrawerRow(rememberVectorPainter(Icons.Filled.Add), "添加帐号", onLoginOtherAccount)
        }
        DrawerDivider()
        // Menu icons mix drawable resources and Material vectors; both are wrapped as a Painter so
        // DrawerRow accepts either.
        DrawerRow(painterResource(R.drawable.ic_nav_menu_user_add), "添加好友", onAddFriend)
        DrawerRow(painterResource(R.drawable.ic_nav_menu_group), "联系人", onOpenContacts)
        DrawerRow(painterResource(R.drawable.ic_msg_file_generic), "草稿", onOpenMyFiles)
        DrawerRow(rememberVectorPainter(Icons.Outlined.Settings), "设置", onOpenSettings)
        Spacer(Modifier.height(16.dp))
    }
}

/** One menu line of the drawer: an ink icon and its label. */
@Composable
private fun DrawerRow(icon: Painter, label: String, onClick: () -> Unit) {
    // The whole row is clickable, not just the icon or the label, and its vertical padding sets
    // the height of the tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so the label text alone carries the row's meaning.
        Icon(icon, contentDescription = null, tint = WebColors.section, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(24.dp))
        Text(label, color = WebColors.ink, fontSize = 15.sp)
    }
}

/**
 * A 1 dp line in the line colour with 4 dp of space above and below, used to separate the drawer's
 * sections.
 */
@Composable
private fun DrawerDivider() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .height(1.dp)
            .background(WebColors.line)
    )
}
