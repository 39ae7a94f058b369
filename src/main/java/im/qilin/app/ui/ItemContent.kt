/*
 * Renders one chat timeline row for a lazy list, chosen by the item at the given index: date
 * separators and notices become plain notice lines, while message bubbles become a
 * MessageBubbleRow wired to the view model. Each bubble row records its window top and bottom in
 * the shared rowBounds map on every layout, and opening the message menu later reads that map to
 * place the overlay. Callbacks read the latest screen state through stateDelegate when they fire.
 * They report choices back through the menu-anchor, lightbox and pending-file states the caller
 * holds.
 */
package im.qilin.app.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import im.qilin.app.data.ChatMessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the item list, shared state holders and callbacks so the same values serve every row it
 * renders.
 */
internal class ItemContent(private val items: List<TimelineItem>, private val rowBounds: HashMap<String, Pair<Float, Float>>, private val stateDelegate: State<ChatUiState>, private val viewModel: ChatViewModel, private val groupish: Boolean, private val scope: CoroutineScope, private val context: Context, private val storagePermission: ManagedActivityResultLauncher<String, Boolean>, private val onOpenChat: (String, String, String, String) -> Unit, private val overlayTopDelegate: MutableFloatState, private val menuAnchorDelegate: MutableState<TimelineItem.Bubble?>, private val lightboxDelegate: MutableState<LightboxRequest?>, private val pendingFileDelegate: MutableState<ChatMessageDto?>) {
    /**
     * Expects index to lie within items; an out-of-range index throws from the list lookup.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        when (item) {
            is TimelineItem.DateSep -> TimelineNotice(item.label, true)
            is TimelineItem.Notice -> TimelineNotice(item.msg.text)
            is TimelineItem.Bubble -> {
                // Snapshot of the screen state read during composition, so the row recomposes when
                // flash, selection or channel settings change.
                val chatScreenState = stateDelegate.value
                // Highlight the row holding the message to flash, whether it is the main message or part of its album
                val flashMod = if (chatScreenState.flashId.isNotBlank() && (item.msg.id == chatScreenState.flashId || item.album.any { it.id == chatScreenState.flashId })) {
                    // A translucent black tint marks the flashed row; every other row gets the
                    // plain Modifier.
                    Modifier.background(Color(0x12000000))
                } else {
                    Modifier
                }
                val rowModifier = Modifier.then(flashMod).onGloballyPositioned {
                    val bounds = it.boundsInWindow()
                    // Stored as (top, bottom) in window pixels under the item key, replacing the
                    // previous entry on each layout pass; a row laid out from 420 to 560 stores
                    // (420f, 560f).
                    rowBounds[item.key] = Pair(bounds.top, bounds.bottom)
                }
                Box(modifier = rowModifier) {
                    // An album row counts as selected when its main message or any album member id
                    // is in selectedIds, so selecting one photo highlights the whole group.
                    val selected = chatScreenState.selectedIds.contains(item.msg.id) || item.album.any { chatScreenState.selectedIds.contains(it.id) }
                    val selecting = chatScreenState.selecting
                    val authToken = viewModel.authToken()
                    // Comments show only when the chat kind is exactly "channel" and comments are
                    // enabled.
                    val isChannel = chatScreenState.kind == "channel"
                    MessageBubbleRow(
                        item.msg,
                        item.album,
                        item.role,
                        item.topGapDp,
                        item.showName,
                        item.showAvatar,
                        item.avatarPlaceholder,
                        selected,
                        selecting,
                        authToken,
                        viewModel::retrySend,
                        viewModel::react,
                        viewModel::loadLinkPreview,
                        viewModel::votePoll,
                        viewModel.resolveSenderName(item.msg),
                        viewModel.resolveSenderAvatar(item.msg),
                        viewModel.resolveForwardName(item.msg),
                        groupish,
                        {
                            // Anchor the message menu at the row's last known position
                            overlayTopDelegate.floatValue = rowBounds[item.key]?.first ?: 0f
                            // The overlay top is set from the stored bounds before the anchor and
                            // menu are opened; with the bounds above it becomes 420f, and a row
                            // with no recorded bounds falls back to 0f.
                            menuAnchorDelegate.value = item
                            viewModel.openMenu(item.msg)
                        },
                        {
                            // Reads stateDelegate at tap time rather than the composition
                            // snapshot, so a tap toggles selection only while selection mode is
                            // active and otherwise does nothing.
                            if (stateDelegate.value.selecting) viewModel.toggleSelect(item.msg.id)
                        },
                        onSwipeReply = { viewModel.startReply(item.msg) },
                        onSave = { scope.launch { viewModel.shareMessage(context, item.msg) } },
                        onOpenMedia = { urls: List<String>, start: Int -> lightboxDelegate.value = LightboxRequest(urls, start) },
                        onFileClick = { file: ChatMessageDto ->
                            // Remember the file and ask for storage access first when it is missing
                            if (viewModel.needsStoragePermission(context)) {
                                // The file is kept before the request launches, so it is already
                                // set when the permission result arrives.
                                pendingFileDelegate.value = file
                                storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            } else {
                                viewModel.downloadFile(context, file)
                            }
                        },
                        onForwardClick = { viewModel.openForwardOrigin(item.msg, stateDelegate.value, context, onOpenChat) },
                        onMentionClick = { mention: String -> viewModel.openMention(mention, item.msg, context, stateDelegate.value, onOpenChat) },
                        showComments = isChannel && chatScreenState.commentsEnabled,
                        onCommentsClick = { viewModel.openComments(item.msg, item.album) },
                        isChannel = isChannel,
                        mediaUrl = viewModel::mediaUrl,
                        onToggleMedia = { MediaToggleAction(scope, item, viewModel, context)() },
                        onLinkClick = LinkClickHandler(viewModel, item, stateDelegate, onOpenChat, context),
                        onUrlClick = UrlClickHandler(viewModel, item, context, stateDelegate, onOpenChat),
                        onFailClick = FailMenuOpener(viewModel, item),
                        onReplyClick = {
                            if (!viewModel.focusMessage(item.msg.replyToId)) viewModel.toast("原消息不在已加载的记录中")
                        },
                    )
                }
            }
        }
    }
}
