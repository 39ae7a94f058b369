/*
 * Stores every argument of one chatBubbleBody call so the call can be replayed with only a
 * Composer and an Int supplied. The captured changed, changed1 and defaults values go through
 * unchanged, while flags comes fresh from each invoke.
 */
package im.qilin.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import im.qilin.app.data.ChatMessageDto

// Function adapter that passes its captured arguments, the composer and the change flags on to chatBubbleBody.
internal class ChatBubbleBodyRestart(
    val list: List<ChatMessageDto>,
    val text: kotlin.String,
    val onA: (kotlin.String) -> Unit,
    val onB: (String, kotlin.Boolean) -> Unit,
    val onReact: ((Reaction) -> Unit),
    val content: @androidx.compose.runtime.Composable() (androidx.compose.foundation.layout.ColumnScope.(ChatMessageDto) -> kotlin.Unit),
    val title: kotlin.String,
    val flag: kotlin.Boolean,
    val subtitle: kotlin.String,
    val label: kotlin.String,
    val count: kotlin.Int?,
    val shape: RoundedCornerShape,
    val flag1: kotlin.Boolean,
    val onVotePoll: ((PollOption) -> Unit),
    val changed: kotlin.Int,
    val changed1: kotlin.Int,
    val defaults: kotlin.Int,
) : (Composer, kotlin.Int) -> kotlin.Unit {
    /**
     * Each invoke makes a new full call with the stored values.
     */
    override fun invoke(composer: Composer, flags: kotlin.Int) {
        // Keep this positional order matched to chatBubbleBody. Title, subtitle and label, or flag
        // and flag1, share a type, so swapping them compiles but misroutes values.
        chatBubbleBody(list, text, onA, onB, onReact, content, title, flag, subtitle, label, count, shape, flag1, onVotePoll, changed, changed1, defaults, composer, flags)
    }
}
