/*
 * Holds search results split into dialogs, users, groups and channels, with a total count and a
 * more-to-load flag for the last three.
 */
package im.qilin.app.ui

import im.qilin.app.data.DialogDto

data class SearchSections(
    val dialogs: List<DialogDto> = emptyList(),
    val users: List<DialogDto> = emptyList(),
    val groups: List<DialogDto> = emptyList(),
    val channels: List<DialogDto> = emptyList(),
    val userCount: Int = 0,
    val groupCount: Int = 0,
    val channelCount: Int = 0,
    val moreUsers: Boolean = false,
    val moreGroups: Boolean = false,
    val moreChannels: Boolean = false
) {
    /**
     * Checks only the four lists, ignoring the counts and more-flags.
     */
    val isEmpty: Boolean
        get() = dialogs.isEmpty() && users.isEmpty() && groups.isEmpty() && channels.isEmpty()
}
