package im.qilin.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DirectoryHit
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

@Composable
fun AddFriendScreen(
    repo: AccountRepository,
    xmpp: () -> XmppSession?,
    token: String?,
    onBack: () -> Unit,
    onOpenFriend: (DirectoryHit) -> Unit,
    onFriendsChanged: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val hits = remember { mutableStateOf(emptyList<DirectoryHit>()) }
    val searching = remember { mutableStateOf(false) }
    val searched = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val busyJid = remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    val resultScrollState = rememberScrollState()
    val density = LocalDensity.current
    // Scroll positions are in pixels, so the threshold is converted; at density 2.75, 80 dp is 220
    // px.
    val loadMoreThreshold = with(density) { 80.dp.toPx() }

    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached, so failure is ignored.
        runCatching { focusRequester.requestFocus() }
    }

    // Debounce, then keep requesting pages while the directory reports another page and the
    // user has scrolled close to the bottom of the current results.
    LaunchedEffect(query.value) {
        val q = query.value.trim()
        hits.value = emptyList()
        loadingMore.value = false
        if (q.isEmpty()) {
            searched.value = false
            searching.value = false
            return@LaunchedEffect
        }
        searching.value = true
        delay(300)
        // Drops the search if the trimmed text changed during the 300 ms debounce.
        if (query.value.trim() != q) return@LaunchedEffect

        var collected: List<DirectoryHit> = emptyList()
        var hasMore = true
        while (hasMore) {
            if (query.value.trim() != q) return@LaunchedEffect
            // The first page shows the searching hint instead; later pages show the loading-more
            // hint.
            if (collected.isNotEmpty()) loadingMore.value = true
            val page = withContext(Dispatchers.IO) {
                // Pages are keyed by the last collected jid; an empty cursor requests the first
                // page.
                repo.searchDirectory(q, cursor = collected.lastOrNull()?.jid.orEmpty())
            }
            // Re-checked after the IO call so a stale page never lands in hits.
            if (query.value.trim() != q) return@LaunchedEffect
            val page2 = page
            val newUsers = page2?.users.orEmpty()
            // Drops users whose jid already came in an earlier page, since rows are keyed by jid.
            val seen = collected.map { it.jid }.toSet()
            collected = collected + newUsers.filter { it.jid !in seen }
            hits.value = collected
            // Stop paging when the request failed or the server says there are no more pages.
            hasMore = page2?.hasMore == true
            searched.value = true
            searching.value = false
            loadingMore.value = false
            if (hasMore) {
                // Waits one frame so the scroll state's maxValue includes the rows just added to
                // hits before the remaining distance is measured.
                withFrameNanos { }
                val remaining = resultScrollState.maxValue - resultScrollState.value
                if (remaining > loadMoreThreshold) {
                    // Suspends until the user scrolls within the threshold of the bottom; a new
                    // query cancels this effect, ending the wait.
                    snapshotFlow { resultScrollState.maxValue - resultScrollState.value }
                        .first { it <= loadMoreThreshold }
                }
            }
        }
        loadingMore.value = false
    }

    DeckScaffold(
        topBar = {
            DeckTopBar(
                title = null,
                leading = onBack,
                content = {
                    SearchField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        placeholder = "搜索用户，右滑加 / 左滑打开",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester),
                    )
                },
            )
        },
        scrollState = resultScrollState,
        contentPadding = PaddingValues(8.dp),
    ) {
        // Branch order matters: the searching hint covers the debounce, and the empty-result text
        // needs searched, which is only set after a page returns.
        when {
            query.value.trim().isEmpty() ->
                SearchHint("输入麒麟号、自定义 ID、邮箱或用户名")
            searching.value ->
                SearchHint("正在搜索…")
            searched.value && hits.value.isEmpty() ->
                SearchHint("没有找到这个用户")
            hits.value.isNotEmpty() -> ListCard {
                hits.value.forEachIndexed { index, hit ->
                    key(hit.jid) {
                        val isBusy = busyJid.value == hit.jid
                        PullActionTile(
                            enabledStart = true,
                            enabledEnd = true,
                            onPullStart = {
                                hits.value = hits.value.filterNot { it.jid == hit.jid }
                                scope.launch {
                                    // The row has already been removed from hits; on failure only
                                    // the toast reports it.
                                    val err = withContext(Dispatchers.IO) {
                                        addFriendFast(
                                            appContext = context.applicationContext,
                                            repository = repo,
                                            xmpp = xmpp,
                                            token = token,
                                            hit = hit,
                                        )
                                    }
                                    // A non-null err is itself shown as the toast text.
                                    showAppToast(context, err ?: "已添加 ${hit.primaryLabel}")
                                    if (err == null) onFriendsChanged()
                                }
                            },
                            onPullEnd = { onOpenFriend(hit) },
                            dividerInset = 68.dp,
                            rowModifier = if (isBusy) {
                                Modifier
                            } else if (index == 0) {
                                Modifier.radiusTop()
                            } else {
                                Modifier
                            },
                        ) {
                            BaseRow(
                                leading = {
                                    Avatar(
                                        token = "${hit.jid}|${hit.resolvedAliasName}",
                                        size = 46.dp,
                                        fallback = { avatarFallback(hit.primaryLabel, it) },
                                    )
                                },
                                title = { RowTitle(hit.primaryLabel) },
                                subtitle = {
                                    CaptionText(directoryHitSubtitle(hit, kirinId = false))
                                },
                                trailing = {
                                    if (isBusy) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(20.dp),
                                            strokeWidth = 2.dp,
                                        )
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
        if (loadingMore.value) SearchHint("正在加载…")
    }
}
