/*
 * Lazy-list footer item that shows listTail as a storage hint and ignores its scope.
 */
package im.qilin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PaidStorageManageTailItem(
    private val listTail: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        StorageHint(listTail)
    }
}
