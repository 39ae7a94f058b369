/*
 * Bundles the room-creation form's state holders, fixed flags and callbacks into a no-argument
 * function object that a submit control can call directly. When called, it passes every captured
 * value to createRoom unchanged. The MutableState fields are passed as holders, not as their
 * contents, so createRoom reads the form's current title, handle, topic and other values at tap
 * time. The chatroom and group flags are fixed when the object is built.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DialogDto
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.CoroutineScope

/** 创建页的提交动作，把当前表单状态整体交给 createRoom。 */
internal class CreateRoomAction(
  private val context: Context,
  private val scope: CoroutineScope,
  private val title: MutableState<String>,
  private val busy: MutableState<Boolean>,
  private val handle: MutableState<String>,
  private val handleError: MutableState<String>,
  private val chatroom: Boolean,
  private val group: Boolean,
  private val onCreated: (DialogDto) -> Unit,
  private val repo: AccountRepository,
  private val xmpp: () -> XmppSession?,
  private val nick: String,
  private val topic: MutableState<String>,
  private val about: MutableState<String>,
  private val isPublic: MutableState<Boolean>,
) : () -> Unit {
  /**
   * Because it takes no arguments, it matches the () -> Unit supertype and can be used anywhere a
   * click callback is expected.
   */
  override fun invoke() {
    // Named arguments tie each field to the parameter of the same name, so the several
    // MutableState<String> values cannot be mixed up by position.
    createRoom(
      context = context, scope = scope, title = title, busy = busy, handle = handle,
      handleError = handleError, chatroom = chatroom, group = group, onCreated = onCreated,
      repo = repo, xmpp = xmpp, nick = nick, topic = topic, about = about, isPublic = isPublic,
    )
  }
}
