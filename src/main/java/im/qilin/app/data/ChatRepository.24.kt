package im.qilin.app.data

import im.qilin.app.data.local.LocalStore
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class ChatRepository(
  private val api: ApiClient,
  private val store: SessionStore,
  private val local: LocalStore?,
  private val runtime: SessionRuntime?,
) {

  /**
   * Returns null on success, otherwise an error message to show.
   */
  suspend fun dissolveRoom(dialogId: String, kind: String): String? {
    val session = store.session ?: return "未登录"
    if (kind == "chatroom") {
      return chatroomCall("DELETE", dialogId)
        .onSuccess { local?.deleteDialog(session.jid, dialogId) }
        .fold({ null }, { it.message ?: "聊天室解散失败" })
    }
    return try {
      val r = if (kind == "channel") {
        api.request("POST", "/v1/channels/dissolve", JSONObject().put("id", dialogId).toString(), session.token)
      } else {
        // The notice goes out before the dissolve request, so if it throws, the group is not
        // dissolved and the catch returns the failure text.
        announceGroupNotice(dialogId, "群主解散了群聊", mapOf("kind" to "group-dissolve"))
        // Groups are dissolved by groupKey, while channels use the raw dialog id.
        val key = groupKey(dialogId)
        api.request("POST", "/v1/groups/dissolve", JSONObject().put("id", key).toString(), session.token)
      }
      if (!r.ok) return JsonParsers.errorOf(
        r.body,
        if (kind == "channel") "解散频道失败" else "解散群组失败"
      )
      local?.deleteDialog(session.jid, dialogId)
      null
    } catch (e: Exception) { e.message ?: (if (kind == "channel") "解散频道失败" else "解散群组失败") }
  }

  // 自己的 saved：按 origin_id 删除本地记录；由 savedShouldPurge 按文件存活引用数决定是否回收服务端文件。
  private suspend fun removeSaved(session: AccountSession, dialogId: String, originId: String): Boolean {
    val msg = local?.message(session.jid, originId)
    val fileId = msg?.fileId.orEmpty()
    val alive = if (fileId.isNotBlank() && local != null)
      // Without a fileId or local store, alive is 1. A blank dialogId is counted under "saved".
      local.countAliveFile(session.jid, dialogId.ifBlank { "saved" }, fileId, originId) else 1
    local?.markDeleted(session.jid, originId)
    if (StoragePoolOps.savedShouldPurge(fileId, alive)) {
      // A failed server delete is ignored. The local record is already marked deleted and the
      // method still returns true.
      runCatching { api.request("DELETE", StoragePoolOps.deletePath(fileId, "saved"), token = session.token) }
    }
    return true
  }

  // 频道帖：请求服务端删除，成功后本地标记删除。
  private suspend fun removeChannelPost(session: AccountSession, dialogId: String, originId: String): Boolean {
    val ch = URLEncoder.encode(dialogId, StandardCharsets.UTF_8.name())
    val id = URLEncoder.encode(originId, StandardCharsets.UTF_8.name())
    // A network error or non-ok response returns false and leaves the local record untouched.
    val r = runCatching { api.request("DELETE", "/v1/channels/$ch/posts/$id", token = session.token) }.getOrNull() ?: return false
    if (!r.ok) return false
    local?.markDeleted(session.jid, originId)
    return true
  }

  fun selfJid() = store.session?.jid.orEmpty()
  fun selfName() = store.session?.displayName.orEmpty()

  fun clearOpenDialog() {
    runtime?.setOpenDialog(null)
  }
  // 免打扰：只写本地标志位。
  suspend fun setMuted(dialogId: String, muted: Boolean): Boolean {
    val session = store.session ?: return false
    val jid = session.jid ?: return false
    val l = local ?: return false
    l.setMuted(jid, dialogId, muted)
    return true
  }
  suspend fun isMuted(dialogId: String): Boolean {
    val session = store.session ?: return false
    val jid = session.jid ?: return false
    val l = local ?: return false
    return l.getDialog(jid, dialogId)?.muted == true
  }
  // 删除本地会话（不通知对端）。
  suspend fun deleteLocalDialog(dialogId: String): Boolean {
    val session = store.session ?: return false
    val jid = session.jid ?: return false
    val l = local ?: return false
    l.deleteDialog(jid, dialogId)
    // The deleted dialog can no longer remain the open one.
    runtime?.setOpenDialog(null)
    return true
  }
}
