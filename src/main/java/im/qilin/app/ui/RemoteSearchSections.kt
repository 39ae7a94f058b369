/*
 * Adapts SearchRepository.remoteSearch to a suspend function type and copies the per-section user,
 * group and channel lists, counts and more flags into SearchSections.
 */
package im.qilin.app.ui

import im.qilin.app.data.SearchRepository

/** Runs a remote search and maps the result into [SearchSections]. */
internal class RemoteSearchSections(
    private val target: SearchRepository,
) : suspend (String, Set<String>, Int, Int, Int) -> SearchSections {
    /**
     * knownIds and the three per-section limits pass through to the repository unchanged.
     */
    override suspend fun invoke(
        q: String,
        knownIds: Set<String>,
        limitUser: Int,
        limitGroup: Int,
        limitChannel: Int,
    ): SearchSections {
        val s = target.remoteSearch(q, knownIds, limitUser, limitGroup, limitChannel)
        return SearchSections(
            users = s.users,
            groups = s.groups,
            channels = s.channels,
            userCount = s.userCount,
            groupCount = s.groupCount,
            channelCount = s.channelCount,
            moreUsers = s.moreUsers,
            moreGroups = s.moreGroups,
            moreChannels = s.moreChannels,
        )
    }
}
