/*
 * Renders the side-card form for creating a chatroom, a group or a channel, and runs the creation
 * when the button is pressed. All field values live in MutableState holders passed in by the
 * caller, so the caller can read and reset them. The create button calls createRoom, which
 * validates the title and handle, sets busy and launches one IO coroutine. That coroutine picks a
 * backend by the chatroom and group flags, with chatroom checked first. dialogOr turns the result
 * into a dialog or a toast through toastOnMain, then busy is cleared and onCreated gets the dialog
 * only on success.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.AccountParsers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.CreateResult
import im.qilin.app.data.DialogDto
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.text.isBlank
import kotlin.text.take

/**
 * handleOk is computed outside this class and only gates the button here. The MutableState fields
 * are read and written both by the form and by createRoom.
 */
class CreateRoomSideContent(private val chatroom: Boolean, private val group: Boolean, private val context: Context, private val scope: CoroutineScope, private val repo: AccountRepository, private val xmpp: () -> XmppSession?, private val nick: String, private val onCreated: (DialogDto) -> Unit, private val handleOk: Boolean, private val title: MutableState<String>, private val handle: MutableState<String>, private val handleError: MutableState<String>, private val topic: MutableState<String>, private val about: MutableState<String>, private val isPublic: MutableState<Boolean>, private val busy: MutableState<Boolean>) {

    @Composable
    public operator fun invoke(sideCard: ColumnScope) {
        // chatroom is tested before group, so if both flags are true the form is built as a
        // chatroom.
        val label: String = if (chatroom)
            "聊天室名称"
        else if (group)
            "群名称"
        else
            "频道名称"
        // take truncates rather than rejects, so a pasted 100-character title keeps its first 80
        // characters for a chatroom, or its first 64 otherwise.
        LinedField(label, title.value, l@{ title.value = it.take(if (chatroom)
            80
        else
            64) }, "输入$label")
        Spacer(Modifier.height(22.dp))
        LinedField("自定义 ID", handle.value, l@{
            // Any edit to the handle clears the previous validation message, so a stale error
            // disappears as soon as the user types.
            handleError.value = ""
            handle.value = AccountParsers.sanitizeHandle(it)
        }, "字母、数字、. _ -，可留空")
        // The error line takes up space only while a message is set.
        if (!handleError.value.isBlank()) {
            Text(handleError.value, Modifier.padding(top = 6.dp), color = WebColors.danger, 13.sp, lineHeight = TextUnit(18f, TextUnitType.Sp))
        }
        Spacer(Modifier.height(22.dp))
        if (chatroom) {
            LinedField("主题", topic.value, l@{ topic.value = it.take(200) }, "可留空")
            Spacer(Modifier.height(22.dp))
            LinedField("简介", about.value, l@{ about.value = it.take(500) }, "可留空", singleLine = false, minLines = 3)
        } else {
            val aboutLabel: String = if (group)
                "群说明"
            else
                "频道简介"
            // The description is capped at 70 characters for groups and channels, against 500 for
            // a chatroom.
            LinedField(aboutLabel, about.value, l@{ about.value = it.take(70) }, "可留空", singleLine = false, minLines = 3)
            // The whole row is clickable, so tapping the label flips the same isPublic state as
            // the checkbox.
            Row(Modifier.padding(top = 12.dp).clip(RoundedCornerShape(6.dp)).clickable(onClick = l@{ isPublic.value = !isPublic.value }), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(isPublic.value, l@{ isPublic.value = it }, Modifier.size(18.dp), colors = CheckboxDefaults.colors(WebColors.blue))
                Spacer(Modifier.width(10.dp))
                val checkLabel: String = if (group)
                    "公开群"
                else
                    "公开频道"
                Text(checkLabel, color = WebColors.ink, fontSize = 15.sp, lineHeight = TextUnit(20f, TextUnitType.Sp))
            }
            val hint: String
            // The hint depends on both group and isPublic, so each of the four group/channel and
            // public/private combinations gets its own text.
            if (group && isPublic.value) {
                hint = "（可被搜到 + 有管家审核 + 登录后可预览；可邀请好友直接入群，也可分享短链邀请）"
            } else if (group) {
                hint = "（不可被搜到；仅一对一邀请链接入群，不能直接拉人；可设置是否允许普通成员邀请）"
            } else if (isPublic.value) {
                hint = "（可被搜到；可通过频道链接/邀请气泡订阅）"
            } else {
                hint = "（不可被搜到；仅一对一邀请链接订阅，不能直接拉人；可设置是否允许普通成员邀请）"
            }
            Text(hint, Modifier.padding(top = 6.dp), color = WebColors.hint, 13.sp, lineHeight = TextUnit(18f, TextUnitType.Sp))
        }
        Spacer(Modifier.height(32.dp))
        // The remembered lambda is rebuilt only when a key changes. The MutableState objects are
        // not keys, but createRoom reads their .value at click time, so it always sees the current
        // input. The button stays disabled while the title is blank or handleOk is false.
        OutlinePill("创建", WebColors.green, remember(context, scope, chatroom, repo, group, xmpp, nick, onCreated) {
            { createRoom(context, scope, title, busy, handle, handleError, chatroom, group, onCreated, repo, xmpp, nick, topic, about, isPublic) }
        }, enabled = title.value.isNotBlank() && handleOk, loading = busy.value, loadingText = "创建中…")
    }
}

/**
 * Returns at once. The actual creation runs in the launched coroutine, which reports back through
 * busy, toasts and onCreated.
 */
internal fun createRoom(context: Context, scope: CoroutineScope, title: MutableState<String>, busy: MutableState<Boolean>, handle: MutableState<String>, handleError: MutableState<String>, chatroom: Boolean, group: Boolean, onCreated: (DialogDto) -> Unit, repo: AccountRepository, xmpp: () -> XmppSession?, nick: String, topic: MutableState<String>, about: MutableState<String>, isPublic: MutableState<Boolean>) {
        val t = title.value.trim()
        // A whitespace-only title returns without an error message and without setting busy.
        if (t.isEmpty()) return
        // Surrounding dots, dashes and underscores are stripped before the length check, so
        // "._ab_" becomes "ab", which has length 2 and is rejected. An empty handle is allowed and
        // passed on as empty.
        val h = handle.value.trim().trim('.', '-', '_')
        if (h.isNotEmpty() && h.length < 3) {
            handleError.value = "自定义 ID 长度至少为 3 个字符。"
            return
        }
        handleError.value = ""
        // busy is set before the launch and is cleared in every branch once a result or failure
        // has been handled.
        busy.value = true
        // Falls back to a fixed alias when nick is empty.
        val alias = nick.ifEmpty { "@help:krill" }
        if (chatroom) {
            scope.launch(Dispatchers.IO) {
                val dto = repo.createChatroom(
                    title = t,
                    publicId = h,
                    topic = topic.value.trim(),
                    about = about.value.trim(),
                ).dialogOr { s -> toastOnMain(context, s) }
                // busy is reset before onCreated runs, on success and on failure alike.
                busy.value = false
                if (dto != null) {
                    onCreated(dto)
                }
            }
        } else if (group) {
            scope.launch(Dispatchers.IO) {
                // The session is fetched when the coroutine runs. If it is null, a toast is shown
                // and nothing is created.
                val session = xmpp()
                val dto = if (session == null) {
                    toastOnMain(context, "群聊没有创建")
                    null
                } else MucProvisioner.createRoom(
                    xmpp = session,
                    repo = repo,
                    myFullJid = alias,
                    name = t,
                    kind = if (isPublic.value) "public" else "private",
                    customHandle = h,
                    aboutText = about.value.trim(),
                    group = true,
                ).dialogOr { s -> toastOnMain(context, s) }
                busy.value = false
                if (dto != null) {
                    onCreated(dto)
                }
            }
        } else {
            scope.launch(Dispatchers.IO) {
                // For channels the handle is sent as username.
                val dto = repo.createChannel(
                    title = t,
                    username = h,
                    about = about.value.trim(),
                    isPublic = isPublic.value,
                ).dialogOr { s -> toastOnMain(context, s) }
                busy.value = false
                if (dto != null) {
                    onCreated(dto)
                }
            }
        }
    }

/** The created dialog, or null after [toast] has shown why creation failed. */
private suspend fun CreateResult.dialogOr(toast: suspend (String) -> Unit): DialogDto? = when (this) {
    is CreateResult.Ok -> dialog
    is CreateResult.Failure -> {
        // The failure message is shown before returning null, so callers only need to handle the
        // success path.
        toast(message)
        null
    }
}

/** Shows [text] as a toast from a background coroutine. */
private suspend fun toastOnMain(context: Context, text: String) {
    // Switches to the main dispatcher so the toast is shown from the UI thread. The calling
    // coroutine suspends until showToast returns.
    withContext(Dispatchers.Main) { showToast(context, text) }
}
