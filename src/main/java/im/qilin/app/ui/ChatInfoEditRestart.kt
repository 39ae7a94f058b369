package im.qilin.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Holds the captured values so the content can be re-run; content is itself composable and arg21
 * takes five untyped arguments.
 */
class ChatInfoEditRestart(
  val arg0: String,
  val arg1: String,
  val arg2: String,
  val arg3: String,
  val arg4: String,
  val arg5: String,
  val arg6: String,
  val arg7: Boolean,
  val arg8: String,
  val arg9: () -> Unit,
  val arg10: Boolean,
  val arg11: Boolean,
  val arg12: Boolean,
  val arg13: Boolean,
  val arg14: Boolean,
  val arg15: Boolean,
  val arg16: (Boolean) -> Unit,
  val arg17: (Boolean) -> Unit,
  val arg18: (Boolean) -> Unit,
  val content: @Composable () -> Unit,
  val arg20: () -> Unit,
  val arg21: (Any?, Any?, Any?, Any?, Any?) -> Any?,
  val changed: Int,
  val changed1: Int,
  val changed2: Int,
  val defaults: Int,
) : Function2<Composer, Int, Any?> {
  /**
   * Forwards every field in declaration order, then composer and flags; reordering one shifts every later
   * value into the wrong parameter.
   */
  operator override fun invoke(composer: Composer, flags: Int): Any? = chatInfoEditPage(
    arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13, arg14, arg15,
    arg16, arg17, arg18, content, arg20, arg21,
    changed, changed1, changed2, defaults,
    composer, flags)
}
