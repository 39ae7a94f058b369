/*
 * Collects group pin updates and hands each emission to a GroupPinCollector; this call suspends
 * while collecting.
 */
package im.qilin.app.ui

import im.qilin.app.data.GroupPinUpdate
import kotlinx.coroutines.flow.SharedFlow

internal class GroupPinObserver(
    private val flow: SharedFlow<GroupPinUpdate>,
    private val viewModel: ChatViewModel,
) {
    suspend operator fun invoke() {
        flow.collect(GroupPinCollector(viewModel))
    }
}
