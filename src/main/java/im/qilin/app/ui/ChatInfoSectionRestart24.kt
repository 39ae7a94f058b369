package im.qilin.app.ui

import androidx.compose.runtime.Composer

class ChatInfoSectionRestart24(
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
  val changed: Int,
  val changed1: Int,
) : Function2<Composer, Int, Any?> {
  /**
   * Passes all fields in declaration order, then composer and flags; chatInfoSection24 must keep the
   * same parameter order.
   */
  operator override fun invoke(composer: Composer, flags: Int): Any? = chatInfoSection24(
    arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13, arg14,
    changed, changed1,
    composer, flags)
}
