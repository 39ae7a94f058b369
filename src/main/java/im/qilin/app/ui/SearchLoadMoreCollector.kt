/*
 * Treats each emitted (index, count) pair as the reached position and the list size, and fetches
 * the next remote search page when the end of a paged tab is reached. It reads the query, the
 * active tab and the current sections, then calls remoteSearch with the three current offsets and
 * every identity key seen so far. The result is merged through applySearchTabPage, and the
 * sections and offsets are written back. The loading and loadingMore flags keep fetches from
 * overlapping.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import im.qilin.app.data.searchIdentityKeys

import kotlinx.coroutines.flow.FlowCollector

internal class SearchLoadMoreCollector(
    private val remoteSearch:
        (suspend (query: String, knownKeys: Set<String>, userOffset: Int, groupOffset: Int, channelOffset: Int) -> SearchSections)?,
    private val query: MutableState<String>,
    private val tab: MutableState<SearchTab>,
    private val remote: MutableState<SearchSections>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val knownIds: MutableState<Set<String>>,
    private val userOffset: MutableIntState,
    private val groupOffset: MutableIntState,
    private val channelOffset: MutableIntState,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, count) = value
        val key = query.value.trim()
        // The Dialogs and Chatrooms tabs never page here; the other tabs use the matching more
        // flag from the last result.
        val hasMore = when (tab.value) {
            SearchTab.Dialogs, SearchTab.Chatrooms -> false
            SearchTab.Users -> remote.value.moreUsers
            SearchTab.Groups -> remote.value.moreGroups
            SearchTab.Channels -> remote.value.moreChannels
        }
        // Only load the next page once the last item has been reached.
        if (key.isEmpty() || loading.value || loadingMore.value || !hasMore || remoteSearch == null ||
            count <= 0 || index < count - 1) return

        // With a count of 20, only index 19 gets past the check. The flag is set before the
        // suspending call so that later emissions return early until this page is merged.
        loadingMore.value = true
        val sections = remoteSearch.invoke(
            key,
            knownIds.value + remote.value.users.flatMap(::searchIdentityKeys) +
                remote.value.groups.flatMap(::searchIdentityKeys) +
                remote.value.channels.flatMap(::searchIdentityKeys),
            userOffset.intValue,
            groupOffset.intValue,
            channelOffset.intValue,
        )
        val next = applySearchTabPage(
            SearchTabPage(remote.value, userOffset.intValue, groupOffset.intValue, channelOffset.intValue),
            sections,
            tab.value,
        )
        remote.value = next.sections
        userOffset.intValue = next.userOffset
        groupOffset.intValue = next.groupOffset
        channelOffset.intValue = next.channelOffset
        loadingMore.value = false
    }
}
