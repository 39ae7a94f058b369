/*
 * Pure helpers for remote search: one merges a fetched page into a single tab of the stored
 * result, and the other picks a fallback preview line.
 */
package im.qilin.app.ui

/**
 * Appends the next remote page [next] to the list of [tab] only, and advances that tab's offset by
 * the number of rows the server returned for it. The other lists and offsets stay as they were;
 * Dialogs and Chatrooms do not page here and return [page] unchanged.
 */
internal fun applySearchTabPage(page: SearchTabPage, next: SearchSections, tab: SearchTab): SearchTabPage {
    val cur = page.sections
    return when (tab) {
        // Example: 20 users at offset 20, plus a page of 15, gives 35 rows, count 35 and offset
        // 35. moreUsers comes from the new page alone, so the latest page decides whether more can
        // load.
        SearchTab.Users -> page.copy(
            sections = cur.copy(users = cur.users + next.users, userCount = cur.userCount + next.userCount, moreUsers = next.moreUsers),
            userOffset = page.userOffset + next.userCount,
        )
        SearchTab.Groups -> page.copy(
            sections = cur.copy(groups = cur.groups + next.groups, groupCount = cur.groupCount + next.groupCount, moreGroups = next.moreGroups),
            groupOffset = page.groupOffset + next.groupCount,
        )
        SearchTab.Channels -> page.copy(
            sections = cur.copy(channels = cur.channels + next.channels, channelCount = cur.channelCount + next.channelCount, moreChannels = next.moreChannels),
            channelOffset = page.channelOffset + next.channelCount,
        )
        SearchTab.Dialogs, SearchTab.Chatrooms -> page
    }
}

/**
 * Preview line for a search row that has no last message: its public handle, else its number,
 * else what kind of row it is.
 */
internal fun searchRemotePreview(d: im.qilin.app.data.DialogDto): String = when {
    // Order matters: a row with both a handle and a number shows the handle.
    d.handle.isNotBlank() -> "@${d.handle}"
    d.numId.isNotBlank() -> "麒麟号 ${d.numId}"
    d.kind == "group" -> "群聊"
    d.kind == "channel" -> "频道"
    d.kind == "chatroom" -> "聊天室"
    else -> "用户"
}
