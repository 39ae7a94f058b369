package im.qilin.app.ui

import androidx.compose.runtime.Composer
import im.qilin.app.data.ChatRepository

class ChatInfoScreenLambda42(
  val arg0: String,
  val arg1: MutableList<Long>,
  val arg2: Boolean,
  val arg3: Boolean,
  val arg4: Boolean,
  val arg5: Boolean,
  val arg6: String,
  val arg7: ChatRepository,
  val arg8: Float,
  val arg9: Float,
  val arg10: () -> Unit,
  val arg11: (Boolean) -> Unit,
  val arg12: () -> Unit,
  val arg13: (Boolean) -> Unit,
  val arg14: (Boolean) -> Unit,
  val arg15: Int,
  val arg16: Int,
) : Function2<Composer, Int, Any?> {
  /**
   * arg1 goes over as the same MutableList, so changes made by chatInfoScreenLambda42 reach the
   * caller's list.
   */
  operator override fun invoke(p0: Composer, p1: Int): Any? = chatInfoScreenLambda42(
    arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13, arg14,
    arg15, arg16,
    p0, p1)
}
