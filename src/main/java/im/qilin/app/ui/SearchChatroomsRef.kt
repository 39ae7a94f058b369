package im.qilin.app.ui

import im.qilin.app.data.SearchRepository

/** Forwards a chatroom search page request to [SearchRepository.searchChatrooms]. */
internal class SearchChatroomsRef(
    private val target: SearchRepository,
) : suspend (String, Int) -> SearchRepository.ChatroomSearchPage? {
    /**
     * Query and page pass through unchanged; paging rules belong to searchChatrooms.
     */
    override suspend fun invoke(q: String, page: Int): SearchRepository.ChatroomSearchPage? =
        target.searchChatrooms(q, page)
}
