/*
 * Lazy-list item content that casts the item at index to PaidFile and draws it with fileLine; any
 * other item type throws ClassCastException.
 */
package im.qilin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import im.qilin.app.data.PaidFile

public class PaidStorageManageItemContent(
    private val items: List<Any?>,
    private val fileLine: @Composable (PaidFile) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index] as PaidFile
        fileLine(file)
    }
}
