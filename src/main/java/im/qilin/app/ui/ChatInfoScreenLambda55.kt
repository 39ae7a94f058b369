package im.qilin.app.ui

import androidx.compose.runtime.Composer
import im.qilin.app.data.ChatRepository
import im.qilin.app.data.PeerNames
import im.qilin.xmpp.PeerPresence

/**
 * arg2 is the only nullable field; arg11 is a MutableMap shared with the callee.
 */
class ChatInfoScreenLambda55(
  val arg0: String,
  val arg1: String,
  val arg2: String?,
  val arg3: String,
  val arg4: String,
  val arg5: Boolean,
  val arg6: ChatRepository,
  val arg7: PeerNames,
  val arg8: String,
  val arg9: String,
  val arg10: PeerPresence,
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
  val arg22: Int,
  val arg23: Int,
  val arg24: Int,
  val arg25: Int,
) : Function2<Composer, Int, Any?> {
  /**
   * The four trailing Ints precede p0 and p1, so a new field goes before arg22.
   */
  operator override fun invoke(p0: Composer, p1: Int): Any? = chatInfoScreenLambda55(
    arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13, arg14,
    arg15, arg16, arg17, arg18, arg19, arg20, arg21,
    arg22, arg23, arg24, arg25,
    p0, p1)
}
