/*
 * Loads the first session page and the account preferences once per repository on the IO
 * dispatcher. It splits the sessions into this device and the others and shows three cards:
 * current, others and auto-termination. Load more fetches the next page and merges in only
 * sessions whose sid is not already listed. Two dialogs are driven by the confirmAll and sheet
 * states, and the helpers that end sessions receive the state holders so they can update the list
 * and the more-flag. deviceTime formats every timestamp shown on the page.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Image
import androidx.compose.ui.graphics.ColorFilter
import im.qilin.app.R
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DeviceSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Choices for ending sessions left inactive: days and label. */
internal val InactiveOptions: List<Pair<Int, String>> = listOf(
    7 to "1 周",
    30 to "1 个月",
    90 to "3 个月",
    180 to "6 个月",
    365 to "1 年",
)

/** Gray used for hints and secondary lines on the devices page. */
private val DevicesMuted = Color(0xFF8A929D)

/**
 * 设备 (settings/devices): this device, the other signed-in sessions (tap one to end it), 终止所有
 * 其它会话, and how long an inactive session may live. onTicketRotated runs after the others were
 * ended, when the server may have issued a new chat ticket.
 */
@Composable
fun DevicesScreen(
    repo: AccountRepository,
    onBack: () -> Unit,
    onTicketRotated: (() -> Unit)? = null,
) {
    // Used for load more and for both dialogs. Work still running is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // null until the first load finishes. Below, it is read through orEmpty, so null and an empty
    // list render alike.
    val devices = remember { mutableStateOf<List<DeviceSession>?>(null) }
    // Controls whether the load-more link appears. Only a page's hasMore value sets it.
    val sessionsMore = remember { mutableStateOf(false) }
    // Starts true so both session cards show the spinner instead of their empty hints before any
    // data arrives.
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    // 180 is shown until the preferences arrive, and also stays if they never do.
    val inactiveDays = remember { mutableStateOf(180) }
    val inactiveBusy = remember { mutableStateOf(false) }
    // A non-null session opens that session's detail dialog.
    val sheet = remember { mutableStateOf<DeviceSession?>(null) }
    val sheetBusy = remember { mutableStateOf(false) }
    val confirmAll = remember { mutableStateOf(false) }
    // Keyed on repo, so the load runs again only if a different repository instance is passed in.
    LaunchedEffect(repo) {
        val (page, prefs) = withContext(Dispatchers.IO) { loadSessionsAndPrefs(repo) }
        // A null page leaves an empty list and no load-more link.
        devices.value = page?.sessions.orEmpty()
        sessionsMore.value = page?.hasMore == true
        if (prefs != null) inactiveDays.value = prefs.sessionInactiveDays
        // Cleared after the list and the flags are set, so the cards go from spinner to content in
        // a single update.
        loading.value = false
    }
    // Split by the current flag. Every session marked current lands in the first card.
    val all = devices.value.orEmpty()
    val current = all.filter { it.current }
    val others = all.filterNot { it.current }
    DeckScaffold(
        topBar = { DeckTopBar("设备", leading = onBack) },
        contentPadding = PaddingValues(12.dp),
    ) {
        SectionLabel("当前设备")
        SideCard(contentPadding = PaddingValues(0.dp)) {
            // The call returns a block that is applied to this ColumnScope. It receives confirmAll
            // so the card can open the terminate-all dialog.
            DevicesScreenCurrentSection(current, others, loading, DevicesMuted, confirmAll)(this)
        }
        SectionLabel("其它设备")
        SideCard(contentPadding = PaddingValues(0.dp)) {
            // Receives the sheet holder, so tapping an other-device row opens its dialog.
            DevicesScreenOthersSection(others, loading, DevicesMuted, sheet)(this)
            // Hidden during the first load, and after a page reports that nothing more exists.
            if (!loading.value && sessionsMore.value) {
                Text(
                    if (loadingMore.value) "加载中…" else "加载更多",
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !loadingMore.value) {
                            // Set before launching so the link is disabled at once, which blocks a
                            // second parallel fetch.
                            loadingMore.value = true
                            scope.launch {
                                // all is the list captured when this frame was composed, which is
                                // the list the user saw when tapping.
                                val page = withContext(Dispatchers.IO) { nextSessionPage(repo, all) }
                                // Cleared before the result is checked, so the link comes back on
                                // success and on failure.
                                loadingMore.value = false
                                if (page != null) {
                                    val known = devices.value.orEmpty()
                                    // Existing sessions keep their order and new ones are
                                    // appended. Example: known [a,b] and page [b,c] give [a,b,c].
                                    devices.value = known + page.sessions.filter { s -> known.none { it.sid == s.sid } }
                                    sessionsMore.value = page.hasMore
                                } else {
                                    // On a null page the list and the more-flag stay as they were,
                                    // so the link remains for another try.
                                    showToast(context, "加载失败，请稍后重试")
                                }
                            }
                        }
                        .padding(vertical = 14.dp),
                    color = WebColors.blue,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        SectionLabel("自动终止会话")
        SideCard(contentPadding = PaddingValues(vertical = 8.dp)) {
            // Builds the inactive-period choices from the shared day and busy holders and draws
            // them into this card.
            with(DevicesSideCardContent(DevicesMuted, scope, repo, context, inactiveDays, inactiveBusy)) { invoke() }
        }
    }
    // Confirming clears the flag before launching, so the dialog closes immediately and the work
    // continues afterwards.
    if (confirmAll.value) {
        AlertDialog(
            onDismissRequest = { confirmAll.value = false },
            title = { Text("终止所有其它会话") },
            text = { Text("其它设备将退出登录，需要重新登录才能使用。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmAll.value = false
                    scope.launch {
                        // A missing onTicketRotated becomes an empty lambda, so the helper always
                        // receives a callback.
                        terminateOtherSessions(onTicketRotated ?: {}, context, repo, devices, sessionsMore)
                    }
                }) { Text("终止", color = WebColors.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmAll.value = false }) { Text("取消") } },
        )
    }
    // Read once into a local, so the dialog's lambdas work with one non-null session even if sheet
    // changes later.
    val picked = sheet.value
    if (picked != null) {
        // Back and outside taps are ignored while the termination is running.
        AlertDialog(
            onDismissRequest = { if (!sheetBusy.value) sheet.value = null },
            title = { Text(picked.label.ifBlank { "未知设备" }) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The IP line is left out entirely when the IP is blank.
                    if (picked.ip.isNotBlank()) Text("IP：${picked.ip}", color = DevicesMuted, fontSize = 14.sp)
                    Text("最近活跃：${deviceTime(picked.lastSeenAt)}", color = DevicesMuted, fontSize = 14.sp)
                    Text("登录时间：${deviceTime(picked.createdAt)}", color = DevicesMuted, fontSize = 14.sp)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        sheetBusy.value = true
                        scope.launch {
                            // Also receives sheet, so it can close this dialog itself.
                            terminateDeviceSession(context, repo, picked, sheetBusy, devices, sessionsMore, sheet)
                        }
                    },
                    enabled = !sheetBusy.value,
                ) { Text(if (sheetBusy.value) "终止中…" else "终止此会话", color = WebColors.danger) }
            },
            dismissButton = {
                TextButton(onClick = { sheet.value = null }, enabled = !sheetBusy.value) { Text("取消") }
            },
        )
    }
}

/** One session: device icon, label (本机 for this device), IP and last activity. */
@Composable
internal fun DeviceRow(device: DeviceSession, onClick: (() -> Unit)?) {
    // With a null onClick the row gets no click handling and no ripple.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 46 dp circle holding the icon on a 10 percent wash of the same device tone.
        Box(
            Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(SideTone.device.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painterResource(R.drawable.ic_nav_device_line),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                colorFilter = ColorFilter.tint(SideTone.device),
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the icon and the 12 dp gap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets a long label shrink to leave room for the badge without
                // stretching, so the badge sits right after the text.
                Text(
                    device.label.ifBlank { "未知设备" },
                    color = WebColors.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (device.current) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "本机",
                        Modifier
                            .border(1.dp, WebColors.green, CircleShape)
                            .padding(horizontal = 8.dp, vertical = 1.dp),
                        color = WebColors.green,
                        fontSize = 11.sp,
                    )
                }
            }
            // Blank parts are dropped before joining. A blank IP leaves only the time, and when
            // both are blank, sub is empty and no line is drawn. An empty timestamp stays empty
            // because deviceTime falls back to its input.
            val sub = listOf(device.ip, deviceTime(device.lastSeenAt)).filter { it.isNotBlank() }.joinToString(" · ")
            if (sub.isNotBlank()) Text(sub, color = DevicesMuted, fontSize = 13.sp, maxLines = 1)
        }
    }
}

/** Spinner line shown while the sessions load. */
@Composable
internal fun DevicesLoading(muted: Color) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A small 16 dp, 2 dp-stroke spinner in the muted gray, placed beside the loading text.
        CircularProgressIndicator(Modifier.size(16.dp), color = muted, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text("加载中…", color = muted, fontSize = 13.sp)
    }
}

/** Centered hint for an empty section. */
@Composable
internal fun DevicesEmpty(muted: Color, hint: String) {
    // Full width with centered text, so the hint sits in the middle of the card.
    Text(
        hint,
        Modifier.fillMaxWidth().padding(vertical = 18.dp),
        color = muted,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}

/** Round radio mark: a blue ring with a dot when selected, a gray ring otherwise. */
@Composable
internal fun RadioGlyph(selected: Boolean) {
    // A 20 dp ring whose border color alone shows whether it is selected.
    Box(
        Modifier
            .size(20.dp)
            .border(2.dp, if (selected) WebColors.blue else WebColors.disabledBorder, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The 10 dp dot is half the ring's size, which leaves a gap inside the 2 dp border.
        if (selected) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(WebColors.blue))
        }
    }
}

/** An ISO-8601 instant as local "yyyy-MM-dd HH:mm"; other text is shown as it is. */
private fun deviceTime(iso: String): String = runCatching {
    // The pattern is applied in the device's time zone, so the same instant shows differently on
    // devices set to different zones. Any text Instant.parse rejects, including an empty string,
    // is returned unchanged.
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(iso))
}.getOrDefault(iso)
