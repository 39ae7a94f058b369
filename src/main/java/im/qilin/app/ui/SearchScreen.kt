/*
 * Keeps all search state in remembered Compose state and drives it from keyed LaunchedEffects. One
 * effect runs per query and loads local hits plus the first remote page. Another loads chatroom
 * results while that tab is open, and two more watch the list's last visible row to fetch further
 * pages. The selected tab picks which list feeds the LazyColumn, and a centered hint covers the
 * blank, loading and empty states. Because the fetching effects are keyed on the query text,
 * typing restarts them and cancels the previous fetch before it can write stale rows.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.DialogDto
import im.qilin.app.data.PeerNames
import im.qilin.app.data.SearchRepository
import im.qilin.xmpp.PeerPresence
import kotlinx.coroutines.delay

/**
 * Global search. Each query (debounced) searches the cached dialogs first ([fetchSuggestions]),
 * then the server for users, groups and channels not already known locally ([fetchFilters]);
 * the chatroom tab pages through [searchFn]. Scrolling to the end of a remote tab loads its next
 * page. Tapping a row hands the dialog to [onDialog].
 */
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onDialog: (DialogDto) -> Unit,
    fetchSuggestions: suspend (String) -> Pair<List<DialogDto>, Set<String>>,
    fetchFilters: suspend (String, Set<String>, Int, Int, Int) -> SearchSections,
    searchFn: suspend (String, Int) -> SearchRepository.ChatroomSearchPage?,
    peerNames: PeerNames,
    presence: Map<String, PeerPresence>,
) {
    val query = remember { mutableStateOf("") }
    val tab = remember { mutableStateOf(SearchTab.Dialogs) }
    val local = remember { mutableStateOf<List<DialogDto>>(emptyList()) }
    // These are the ids the local suggestions already cover; they are passed to fetchFilters with
    // every remote page request, including the load-more requests.
    val knownIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val remote = remember { mutableStateOf(SearchSections()) }
    val loading = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val userOffset = remember { mutableIntStateOf(0) }
    val groupOffset = remember { mutableIntStateOf(0) }
    val channelOffset = remember { mutableIntStateOf(0) }
    val rooms = remember { mutableStateOf<List<DialogDto>>(emptyList()) }
    // This is the offset of the next chatroom page; null means nothing has loaded or there is no
    // further page, and either case stops chatroom paging.
    val roomsNext = remember { mutableStateOf<Int?>(null) }
    val focus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Focus is requested once on entry so the keyboard opens on the search field; runCatching
    // absorbs a failure if the field is not yet attached.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // A new query cancels the running search; the short delay lets typing settle first.
    LaunchedEffect(query.value) {
        val q = query.value.trim()
        // Chatroom results are dropped on every query change, so the chatroom effect, which skips
        // while rooms is non-empty, fetches again for the new text.
        rooms.value = emptyList()
        roomsNext.value = null
        // A blank query resets every section at once, with no delay and no fetch.
        if (q.isEmpty()) {
            local.value = emptyList()
            knownIds.value = emptySet()
            remote.value = SearchSections()
            loading.value = false
            return@LaunchedEffect
        }
        // For example, typing "ab" and then "abc" 200 ms apart cancels the first wait, so only
        // "abc" is ever searched.
        delay(300)
        loading.value = true
        val (hits, known) = fetchSuggestions(q)
        local.value = hits
        knownIds.value = known
        // Three zero offsets ask for the first page of each remote kind. This must run after
        // fetchSuggestions because it needs the known ids that call returns.
        val sections = fetchFilters(q, known, 0, 0, 0)
        remote.value = sections
        // The next page of each kind starts after the rows this page returned.
        userOffset.intValue = sections.userCount
        groupOffset.intValue = sections.groupCount
        channelOffset.intValue = sections.channelCount
        // If cancellation interrupts a fetch, loading is not cleared here; the next run of the
        // effect either sets it again or, for a blank query, clears it.
        loading.value = false
    }
    // Chatrooms are searched only while their tab is open, from the first page.
    LaunchedEffect(query.value, tab.value) {
        val q = query.value.trim()
        // This skips when another tab is open, when the query is blank, or when rows for this
        // query already exist, so switching tabs back and forth does not refetch.
        if (tab.value != SearchTab.Chatrooms || q.isEmpty() || rooms.value.isNotEmpty()) return@LaunchedEffect
        delay(300)
        // A null page leaves rooms empty and roomsNext null, so the hint reports no results and
        // paging stays off.
        val page = searchFn(q, 0) ?: return@LaunchedEffect
        rooms.value = page.rows
        roomsNext.value = page.nextOffset
    }
    // Reaching the last row asks for the next page of the open tab.
    LaunchedEffect(listState) {
        // The flow emits the index of the last visible row together with the total row count,
        // using -1 when nothing is laid out; snapshotFlow emits only when this pair changes.
        snapshotFlow {
            val info = listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: -1) to info.totalItemsCount
        }.collect(
            SearchLoadMoreCollector(
                fetchFilters, query, tab, remote, loading, loadingMore, knownIds,
                userOffset, groupOffset, channelOffset,
            )
        )
    }
    // Chatroom paging has its own collector keyed on the tab, so it starts when that tab opens and
    // is cancelled when another tab is chosen.
    LaunchedEffect(listState, tab.value) {
        if (tab.value != SearchTab.Chatrooms) return@LaunchedEffect
        snapshotFlow {
            val info = listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: -1) to info.totalItemsCount
        }.collect { (index, count) ->
            val next = roomsNext.value ?: return@collect
            // A page loads only when the last row is visible and no page is in flight: with 20
            // rows, index 19 triggers a load and index 18 does not. loadingMore is also handed to
            // the other collector.
            if (loadingMore.value || count <= 0 || index < count - 1) return@collect
            loadingMore.value = true
            val page = searchFn(query.value.trim(), next)
            if (page != null) {
                // New rows are appended to the current ones; the page's nextOffset becomes the
                // next start, and a null ends paging.
                rooms.value = rooms.value + page.rows
                roomsNext.value = page.nextOffset
            }
            // On a null page roomsNext is kept, so a later scroll that changes the visible pair
            // asks for the same offset again.
            loadingMore.value = false
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        DeckTopBar(title = null, leading = onBack) {
            PillSearchField(
                query = query.value,
                onQueryChange = { query.value = it },
                modifier = Modifier.weight(1f).padding(end = 12.dp),
                placeholder = "搜索会话、用户、群聊、频道",
                focusRequester = focus,
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SearchTab.entries.forEach { t ->
                val on = t == tab.value
                val shape = RoundedCornerShape(16.dp)
                Box(
                    Modifier
                        .clip(shape)
                        .background(if (on) WebColors.green else Color.White)
                        .border(1.dp, if (on) WebColors.green else WebColors.inputBorder, shape)
                        .clickable { tab.value = t }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                ) {
                    Text(
                        t.label,
                        color = if (on) Color.White else WebColors.ink,
                        fontSize = 14.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
        // Only the selected tab decides which list is shown; switching between the dialog, user,
        // group and channel tabs never refetches anything.
        val rows: List<DialogDto> = when (tab.value) {
            SearchTab.Dialogs -> local.value
            SearchTab.Users -> remote.value.users
            SearchTab.Groups -> remote.value.groups
            SearchTab.Channels -> remote.value.channels
            SearchTab.Chatrooms -> rooms.value
        }
        Box(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                if (tab.value == SearchTab.Chatrooms) {
                    // Chatroom rows use their own item renderer, while the other tabs share
                    // searchDialogItems, which also receives presence and the tab.
                    val item = ChatroomSearchItem(rows, peerNames, onDialog)
                    items(rows.size) { i -> item(this, i) }
                } else {
                    searchDialogItems(rows, presence, peerNames, onDialog, tab)
                }
            }
            // The order of these checks matters. A blank query shows the prompt even while an old
            // search is still marked as loading, and loading hides the empty message until results
            // arrive.
            val hint = when {
                query.value.isBlank() -> "输入关键词开始搜索"
                loading.value -> "正在搜索…"
                rows.isEmpty() -> "没有找到相关结果"
                else -> ""
            }
            if (hint.isNotEmpty()) {
                Text(hint, Modifier.align(Alignment.TopCenter).padding(top = 40.dp), color = WebColors.hint, fontSize = 14.sp)
            }
        }
    }
}
