package im.qilin.app.ui

import androidx.compose.runtime.Composer

class ChatInfoScreenLambda24(
  val arg0: Boolean,
  val arg1: String,
  val arg2: Boolean,
  val arg3: Boolean,
  val arg4: Boolean,
  val arg5: Boolean,
  val arg6: Boolean,
  val arg7: Boolean,
  val arg8: () -> Unit,
  val arg9: () -> Unit,
  val arg10: () -> Unit,
  val arg11: () -> Unit,
  val arg12: () -> Unit,
  val arg13: () -> Unit,
  val arg14: (Boolean) -> Unit,
  val arg15: Int,
  val arg16: Int,
) : Function2<Composer, Int, Any?> {
  /**
   * Passes all fields in declaration order, then p0 and p1; chatInfoScreenLambda24 must keep the
   * same parameter order.
   */
  operator override fun invoke(p0: Composer, p1: Int): Any? = chatInfoScreenLambda24(
    arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13, arg14,
    arg15, arg16,
    p0, p1)
}
