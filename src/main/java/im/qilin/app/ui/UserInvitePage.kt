/*
 * Asks searchPage for a page matching q, passing how many people acc already holds, and returns
 * that page unchanged.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatRepository
import kotlin.jvm.internal.Ref

internal suspend fun userInvitePage(
    searchPage: (String, Int) -> ChatRepository.DirectoryPage,
    q: String,
    acc: Ref.ObjectRef<List<ChatRepository.InvitePerson>>,
): ChatRepository.DirectoryPage {
    val v = searchPage(q, acc.element.size)

    return v
}
