package im.qilin.app.ui

import androidx.compose.runtime.Composer
import im.qilin.app.data.ChatMessageDto

// Function adapter that passes its captured arguments, the composer and the change flags on to chatBubbleRow10.
internal class ChatBubbleRowRestart10(
    val dto: ChatMessageDto,
    val list: List<ChatMessageDto>,
    val role: ClusterRole,
    val index: kotlin.Int,
    val isMine: kotlin.Boolean,
    val isFirst: kotlin.Boolean,
    val isLast: kotlin.Boolean,
    val showTime: kotlin.Boolean,
    val showAvatar: kotlin.Boolean,
    val text: kotlin.String,
    val onTap: (kotlin.String) -> Unit,
    val onLongPress: (ChatMessageDto, androidx.compose.ui.unit.DpOffset) -> Unit,
    val onAction: (String) -> Unit,
    val content: @androidx.compose.runtime.Composable() (androidx.compose.foundation.layout.RowScope.(ChatMessageDto) -> kotlin.Unit),
    val name: kotlin.String,
    val time: kotlin.String,
    val status: kotlin.String,
    val selected: kotlin.Boolean,
    val onA: () -> Unit,
    val onB: () -> Unit,
    val onC: () -> Unit,
    val onD: () -> Unit,
    val onE: () -> Unit,
    val onF: (Float, Float) -> Unit,
    val onG: (Float) -> Unit,
    val onH: () -> Unit,
    val onI: (Float) -> Unit,
    val flag1: kotlin.Boolean,
    val onJ: () -> Unit,
    val flag2: kotlin.Boolean,
    val changed: kotlin.Int,
    val changed1: kotlin.Int,
    val changed2: kotlin.Int,
    val defaults: kotlin.Int,
) : (Composer, kotlin.Int) -> kotlin.Unit {
    /**
     * Every call rebuilds the same argument list from fields fixed at construction; only composer
     * and flags differ from one call to the next.
     */
    override fun invoke(composer: Composer, flags: kotlin.Int) {
        // Arguments are positional and many share a type, so reordering onA through onE or the
        // Boolean fields still compiles but swaps behaviour; keep this order matched to
        // chatBubbleRow10.
        chatBubbleRow10(dto, list, role, index, isMine, isFirst, isLast, showTime, showAvatar, text, onTap, onLongPress, onAction, content, name, time, status, selected, onA, onB, onC, onD, onE, onF, onG, onH, onI, flag1, onJ, flag2, changed, changed1, changed2, defaults, composer, flags)
    }
}
