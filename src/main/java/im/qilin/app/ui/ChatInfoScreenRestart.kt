/*
 * Captures every argument of chatInfoScreenContent so that invoke, given a new composer and flags,
 * can run it again with the same values in declaration order. The class holds no other state.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composer
import im.qilin.app.data.ChatRepository
import im.qilin.app.data.PeerNames
import im.qilin.xmpp.PeerPresence

/**
 * repo, peerNames, presence and the arg11 map are held and forwarded by reference, so a rerun sees
 * any mutation of those objects made after construction.
 */
class ChatInfoScreenRestart(
  val arg0: String,
  val arg1: String,
  val arg2: String?,
  val arg3: String,
  val arg4: String,
  val arg5: Boolean,
  val repo: ChatRepository,
  val peerNames: PeerNames,
  val arg8: String,
  val arg9: String,
  val presence: PeerPresence,
  val arg11: MutableMap<String, String>,
  val arg12: () -> Unit,
  val arg13: () -> Unit,
  val arg14: () -> Unit,
  val arg15: () -> Unit,
  val arg16: (String, Boolean) -> Unit,
  val arg17: () -> Unit,
  val arg18: (Boolean) -> Unit,
  val arg19: (Boolean) -> Unit,
  val arg20: (Boolean) -> Unit,
  val arg21: (androidx.compose.ui.graphics.vector.ImageVector, String) -> Unit,
  val changed: Int,
  val changed1: Int,
  val changed2: Int,
  val defaults: Int,
) : Function2<Composer, Int, Any?> {
  /**
   * The four trailing Ints precede composer and flags, so a new field goes before changed.
   */
  operator override fun invoke(composer: Composer, flags: Int): Any? = chatInfoScreenContent(
    arg0, arg1, arg2, arg3, arg4, arg5, repo, peerNames, arg8, arg9, presence, arg11, arg12, arg13, arg14,
    arg15, arg16, arg17, arg18, arg19, arg20, arg21,
    changed, changed1, changed2, defaults,
    composer, flags)
}
