package im.qilin.app.ui

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DirectoryHit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the next directory page. acc.element must hold every hit loaded so far, because its size
 * is the offset.
 */
internal class AddFriendNextDirectoryPage(
    private val repo: AccountRepository,
    private val query: String,
    private val acc: Ref.ObjectRef<List<DirectoryHit>>,
) {
    // The next page starts after the hits loaded so far.
    suspend operator fun invoke(scope: CoroutineScope): AccountRepository.DirectoryPage? = repo.directory(query, acc.element.size)
}
