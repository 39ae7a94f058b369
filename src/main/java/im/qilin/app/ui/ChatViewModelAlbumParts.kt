/*
 * Reads each send preview item into an album part through the view model.
 */
package im.qilin.app.ui

import android.content.Context
import kotlinx.coroutines.coroutineScope

internal class AlbumParts(private val snap: SendPreviewUi, private val model: ChatViewModel, private val app: Context) {
    suspend fun invoke(): List<ChatViewModel.AlbumPart> = coroutineScope {
        // Items whose read returns null are dropped.
        snap.items.mapNotNull { model.readAttach(app, it) }
    }
}
