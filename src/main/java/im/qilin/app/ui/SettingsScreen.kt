/*
 * Draws the settings home from three repository flows (profile, VIP, storage) collected as state,
 * so each card recomposes when its flow emits. When the screen enters composition it refreshes VIP
 * and then storage once on the IO dispatcher. The content is a column of side cards, and every
 * navigation is handed to the caller's callbacks. The top-bar actions get the menu and logout-busy
 * flags owned here. formatStorageBytes builds the storage row's text, and the SettingsScreen
 * object runs one logout at a time behind a busy flag.
 */
package im.qilin.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.R
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings home (route "settings"): who is signed in, the settings menu (VIP, devices, security,
 * proxy, key backup, language), the paid storage row, the footer rows (update check, feedback,
 * privacy), account deletion, and 编辑 / 退出登录 in the top bar. Sub-pages open through
 * onOpenSub with their code; the caller hosts the delete-account flow.
 */
@Composable
fun SettingsScreen(
    repository: AccountRepository,
    token: String,
    onBack: () -> Unit,
    onProfileCenter: () -> Unit,
    onOpenSub: (String) -> Unit,
    onLogout: suspend () -> Unit,
    onDeleteAccount: () -> Unit,
    onCheckUpdate: () -> Unit,
) {
    // Tied to this composition: coroutines launched from it are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Each collectAsState gives the flow's current value and recomposes this screen when a new one
    // arrives.
    val profile by repository.profile.collectAsState()
    val vipNow by repository.vip.collectAsState()
    val storage by repository.storage.collectAsState()
    // Open state of the top bar's more menu, remembered so it survives recomposition.
    val moreOpen = remember { mutableStateOf(false) }
    // Busy flag for 退出登录, remembered here so the top-bar actions keep it across recompositions.
    val logoutBusy = remember { mutableStateOf(false) }
    // Keyed on repository, so it runs once per repository instance and is cancelled if the screen
    // leaves composition first.
    LaunchedEffect(repository) {
        // Both refreshes run off the main thread.
        withContext(Dispatchers.IO) {
            // The two steps run in order: if refreshVipOnLaunch throws, refreshStorage is not
            // reached.
            refreshVipOnLaunch(repository)
            repository.refreshStorage()
        }
    }
    DeckScaffold(
        topBar = {
            DeckTopBar("设置", leading = onBack) {
                SettingsTopBarActions(
                    onEdit = onProfileCenter,
                    scope = scope,
                    onLogout = onLogout,
                    moreOpen = moreOpen,
                    logoutBusy = logoutBusy,
                )
            }
        },
        contentPadding = PaddingValues(12.dp),
    ) {
        // Tapping anywhere on the profile row opens the profile center, the same target as 编辑.
        SideCard(contentPadding = PaddingValues(16.dp)) {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onProfileCenter),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Avatar built from the name, jid and avatar, with the token passed along for
                // loading the image.
                QilinAvatar(profile.displayName, profile.jid, profile.avatar, token = token)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the name column the leftover width, keeping the plan badge at
                // the row's end.
                Column(Modifier.weight(1f)) {
                    // A blank display name shows 未命名.
                    Text(
                        profile.displayName.ifBlank { "未命名" },
                        color = WebColors.ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    Text(profile.email, color = WebColors.hint, fontSize = 13.sp, maxLines = 1)
                }
                // Shown only when VIP state is non-null and active; a null value or an inactive
                // plan shows no badge.
                vipNow?.let { if (it.active) PlanBadge(it.planKey) }
            }
        }
        // SettingsMenuSection returns a value invoked with this card's ColumnScope, so its rows
        // are drawn inside the card.
        SideCard { SettingsMenuSection(vipNow, onOpenSub)(this) }
        // The paid cloud pool exists only for members who bought it, so its row shows only then.
        if (storage.paidActive) {
            // Example: used 524288000 and quota 2147483648 bytes read "500.0 MB / 2.0 GB".
            SideCard {
                SideInfoRow(
                    R.drawable.ic_nav_device_line,
                    SideTone.storage,
                    "${formatStorageBytes(storage.used)} / ${formatStorageBytes(storage.quota)}",
                    "云存储空间",
                    onClick = { onOpenSub("storage") },
                )
            }
        }
        // Same pattern as the menu card: the footer section is invoked with this card's
        // ColumnScope.
        SideCard { SettingsFooterSection(onCheckUpdate, onOpenSub)(this) }
        SideCard {
            // Only calls onDeleteAccount; confirmation and deletion are left to the caller.
            Text(
                "注销帐号",
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onDeleteAccount)
                    .padding(vertical = 14.dp),
                color = WebColors.danger,
                fontSize = 15.sp,
            )
        }
    }
}

/** Byte count as MB (or GB from 1024 MB) with one decimal. */
internal fun formatStorageBytes(bytes: Long): String {
    // Divides by 1048576 in floating point. Example: 1610612736 bytes is 1536.0 MB, which is at
    // least 1024, so the result is "1.5 GB". Exactly 1073741824 bytes gives "1.0 GB".
    val mb = bytes / (1024.0 * 1024.0)
    // Locale.US keeps the decimal point a dot whatever the device locale.
    return if (mb >= 1024) String.format(java.util.Locale.US, "%.1f GB", mb / 1024)
    else String.format(java.util.Locale.US, "%.1f MB", mb)
}

/** Entry points of the settings home that its fragments call from outside the composable. */
object SettingsScreen {
    /**
     * 退出登录: runs onLogout once at a time; logoutBusy is true while it runs, so a second tap
     * meanwhile does nothing.
     */
    fun logout(scope: CoroutineScope, logoutBusy: MutableState<Boolean>, onLogout: suspend () -> Unit) {
        // A tap while a run is in progress returns here without starting a second onLogout.
        if (logoutBusy.value) return
        // Set before launching, so a tap arriving before the coroutine starts is already refused.
        logoutBusy.value = true
        scope.launch {
            try {
                onLogout()
            } finally {
                // The reset sits in finally, so the flag clears even when onLogout throws or the
                // scope is cancelled, and a later tap works again.
                logoutBusy.value = false
            }
        }
    }
}
