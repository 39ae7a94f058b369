/*
 * Bundles the arguments for a chat entry launch so it can be passed around and fired later with no
 * arguments.
 */
package im.qilin.app.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal class ChatroomEntryAction(
    private val controller: NavHostController,
    private val kind: String,
    private val roomJid: String,
    private val dialogId: String,
    private val entryError: State<String>,
    private val accountToken: String,
) {
    /**
     * Forwards the captured values unchanged to AppNavChatEntry.launch.
     */
    operator fun invoke() = AppNavChatEntry.launch(
        controller,
        kind,
        roomJid,
        dialogId,
        entryError,
        accountToken,
    )
}
