package im.qilin.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import im.qilin.app.BuildConfig
import im.qilin.app.data.AccountParsers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.CreateResult
import im.qilin.app.data.DialogDto
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The create-room screen: title, topic/ID/info fields, the public toggle, and the create
// action that talks to the platform via the repository and `MucProvisioner`.

@Composable
fun CreateRoomScreen(
    kind: String,
    repo: AccountRepository,
    xmpp: () -> XmppSession?,
    nick: String,
    onBack: () -> Unit,
    onCreated: (DialogDto) -> Unit,
) {
    // Captured here so the coroutine below can show toasts after the composition has moved on.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Any kind other than "group" or "chatroom" is treated as a channel.
    val group = kind == "group"
    val chatroom = kind == "chatroom"
    var title by remember { mutableStateOf("") }
    var handle by remember { mutableStateOf("") }
    var topic by remember { mutableStateOf("") }
    var about by remember { mutableStateOf("") }
    var isPublic by remember { mutableStateOf(true) }
    var handleError by remember { mutableStateOf("") }
    // Kept as a state object and read through .value inside the click lambda, so a second tap
    // while a request is running is ignored.
    val busy = remember { mutableStateOf(false) }
    // An empty ID counts as valid because the field is optional; this only drives the live hint.
    val handleLiveOk = handle.isBlank() || AccountParsers.isHandleValid(handle)
    val name = when {
        chatroom -> "新建聊天室"
        group -> "新建群聊"
        else -> "新建频道"
    }
    DeckScaffold(topBar = { DeckTopBar(name, onBack) }, contentPadding = PaddingValues(12.dp)) {
        SideCard(contentPadding = PaddingValues(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 24.dp)) {
            TextField(
                value = title,
                onValueChange = { title = it },
                label = { Text(if (chatroom) "聊天室名" else if (group) "群名" else "频道名") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            if (!chatroom) {
                Spacer(Modifier.height(10.dp))
                TextField(
                    value = topic,
                    onValueChange = { topic = it },
                    label = { Text("简介（可选）") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
            }
            Spacer(Modifier.height(10.dp))
            TextField(
                value = handle,
                onValueChange = { handle = it.replace(" ", ""); handleError = "" },
                label = { Text("自定义 ID（可选）") },
                leadingIcon = if (handle.isBlank() || handleLiveOk) null else {
                    { Text("格式不正确", color = MaterialTheme.colorScheme.error) }
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            if (chatroom) {
                Spacer(Modifier.height(10.dp))
                TextField(
                    value = about,
                    onValueChange = { about = it },
                    label = { Text("简介（可选，成员界面可看到）") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
            } else {
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    androidx.compose.material3.Switch(checked = isPublic, onCheckedChange = { isPublic = it })
                    Spacer(Modifier.width(8.dp))
                    Text(if (isPublic) "公开，任何人可加入" else "私有，仅成员加入")
                }
            }
            Spacer(Modifier.height(18.dp))
            SideActionRow {
                ChatScreenButton(label = "取消", onClick = onBack)
                ChatScreenButton(
                    label = if (busy.value) "创建中" else "创建",
                    onClick = {
                        if (title.isBlank() || busy.value) return@ChatScreenButton
                        val idText = handle.trim()
                        if (idText.isNotEmpty() && !AccountParsers.isHandleValid(idText)) {
                            // Only reached when the trimmed ID is non-empty and fails validation.
                            // A blank ID skips this check.
                            handleError = "自定义 ID 需要 3 到 32 位，由英文字母、数字、.、_、- 组成，并且至少有一个字母"
                            showToast(context, handleError)
                            return@ChatScreenButton
                        }
                        handleError = ""
                        busy.value = true
                        scope.launch {
                            // Network calls run on the IO dispatcher, and the result is handled
                            // back in the composition scope, where state and toasts can be
                            // updated.
                            when (val res = withContext(Dispatchers.IO) {
                                if (chatroom) {
                                    // Chatrooms go through the repository with only the ID. The
                                    // title is not sent on this path.
                                    repo.createChat(idText)
                                } else {
                                    // The caller's session is preferred, with the global current
                                    // session as a fallback. If neither exists, this returns
                                    // Failure without contacting the provisioner.
                                    val x = xmpp() ?: XmppSession.current()
                                        ?: return@withContext CreateResult.Failure("未连接服务，请稍后再试")
                                    val kind2 = if (isPublic) "public" else "private"
                                    val r = MucProvisioner.createRoom(
                                        xmpp = x,
                                        myFullJid = "$nick@${BuildConfig.XMPP_DOMAIN}",
                                        name = title.trim(),
                                        kind = kind2,
                                        customHandle = idText,
                                        aboutText = about.trim(),
                                        group = group,
                                    )
                                    // The room exists once Ok is returned. A failure to save it
                                    // locally is swallowed so it cannot turn a successful creation
                                    // into an error.
                                    if (r is CreateResult.Ok && r.dialog != null) {
                                        runCatching {
                                            // Saved as a "muc" dialog whose address is the handle
                                            // prefixed with "#".
                                            repo.addDialog(
                                                r.dialog.peerHandle,
                                                r.dialog.title, "muc",
                                                "#${r.dialog.peerHandle}",
                                            )
                                        }
                                    }
                                    r
                                }
                            }) {
                                is CreateResult.Ok -> {
                                    // Reset on both branches so the button works again after
                                    // either outcome.
                                    busy.value = false
                                    showToast(context, if (chatroom) "聊天室已创建" else if (group && isPublic) "公开群已创建，麒麟管家会进入房间" else if (group) "群聊已创建" else if (isPublic) "公开频道已创建" else "私有频道已创建")
                                    onCreated(res.dialog)
                                }
                                is CreateResult.Failure -> {
                                    busy.value = false
                                    // Only failures flagged as ID-related mark the ID field.
                                    // Others just toast.
                                    if (res.handle) handleError = res.message
                                    showToast(context, res.message)
                                }
                            }
                        }
                    },
                )
            }
        }
    }
}
