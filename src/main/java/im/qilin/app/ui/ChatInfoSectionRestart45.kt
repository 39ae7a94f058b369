/*
 * Captures the arguments of chatInfoSection45 so invoke can call it again with a new composer and
 * flags; the fields match ChatInfoSectionRestart42 in name, type and order.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composer
import im.qilin.app.data.ChatRepository

/**
 * Nothing is copied at construction, so a rerun sees arg1's current contents.
 */
class ChatInfoSectionRestart45(
  val arg0: String,
  val arg1: MutableList<Long>,
  val arg2: Boolean,
  val arg3: Boolean,
  val arg4: Boolean,
  val arg5: Boolean,
  val arg6: String,
  val repo: ChatRepository,
  val arg8: Float,
  val arg9: Float,
  val arg10: () -> Unit,
  val arg11: (Boolean) -> Unit,
  val arg12: () -> Unit,
  val arg13: (Boolean) -> Unit,
  val arg14: (Boolean) -> Unit,
  val changed: Int,
  val changed1: Int,
) : Function2<Composer, Int, Any?> {
  /**
   * Same captures as ChatInfoSectionRestart42 but routed to chatInfoSection45; arg1 and repo
   * are passed as the same objects.
   */
  operator override fun invoke(composer: Composer, flags: Int): Any? = chatInfoSection45(
    arg0, arg1, arg2, arg3, arg4, arg5, arg6, repo, arg8, arg9, arg10, arg11, arg12, arg13, arg14,
    changed, changed1,
    composer, flags)
}
