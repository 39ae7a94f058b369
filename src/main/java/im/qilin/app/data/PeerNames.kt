/*
 * Caches display names, avatar URLs, plan badges and suspension flags for chat peers, all keyed by
 * nickKey, so raw UIDs and JIDs can be shown as readable names. The caches are filled from data
 * already on hand (dialog lists, friend records) and from GET calls on the ApiClient for friends,
 * group/channel members and profiles, each made with the current session token, with failures
 * swallowed. Suspension removes a key's name, avatar and plan, so each feeder records suspension
 * before writing. Readers such as resolve and enrichTitle prefer a cached name and otherwise fall
 * back to the part before "@". The maps are concurrent because fetchMissingProfiles writes from a
 * worker pool.
 */
package im.qilin.app.data

import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * peer 昵称 → 显示名 / 头像 / 档位 缓存。
 *
 * 从会话、好友、群 / 频道成员与资料接口持续喂入，用于把 UID 替换为显示名。
 */
class PeerNames(
  private val api: () -> ApiClient,
  private val store: SessionStore,
) {
  /**
   * Only put and rememberDialogs write here, and both skip UID-looking values, so a cached name is
   * always something other than a "u<digits>" key.
   */
  private val names = ConcurrentHashMap<String, String>(64)
  private val avatars = ConcurrentHashMap<String, String>(64)
  private val plans = ConcurrentHashMap<String, String>(64)   // nickKey -> DialogList.badgePlan(planKey)
  private val suspended: MutableSet<String> = ConcurrentHashMap.newKeySet()
  /**
   * Keys already requested by fetchMissingProfiles; a key stays here after a success or a non-ok
   * response and is removed only when the request throws.
   */
  private val profileTried: MutableSet<String> = ConcurrentHashMap.newKeySet()

  companion object {
    /** 归一化为 PeerNames 缓存键 */
    fun nickKey(raw: String): String {
      val t = raw.trim()
      if (t.isBlank()) return ""
      return t.substringBefore("/").substringBefore("@").lowercase()
    }

    fun looksLikeUid(raw: String): Boolean {
      val u = nickKey(raw)
      // Matches "u" followed by one or more digits, such as "u42"; "u" alone or "user1" do not
      // match.
      return u.matches(Regex("^u\\d+$", RegexOption.IGNORE_CASE))
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
  }

  fun put(raw: String, displayName: String, avatar: String = "") {
    val u = nickKey(raw)
    if (u.isBlank() || displayName.isBlank()) return
    // A UID-looking display name is dropped, but a non-blank avatar is still stored.
    if (!looksLikeUid(displayName)) names[u] = displayName
    if (avatar.isNotBlank()) avatars[u] = avatar
  }

  /** 缓存单聊会话对端的头像/名 */
  fun rememberDialogs(dialogs: List<DialogDto>) {
    for (d in dialogs) {
      if (d.kind != "chat" || d.system) continue
      // Conference addresses are skipped because their key would be the room name, not a person.
      if (d.id.contains("@conference.") || d.peer.contains("@conference.")) continue
      val raw = d.peer.ifBlank { d.id }
      val u = nickKey(raw)
      if (u.isBlank()) continue
      if (d.title.isNotBlank() && !looksLikeUid(d.title)) names[u] = d.title
      if (d.avatar.isNotBlank()) avatars[u] = d.avatar
    }
  }

  /** 好友缓存 45 秒内视为新鲜，期间 refreshFromFriends 直接跳过 */
  fun markFriendsFresh() {
    friendsFreshUntilMs = System.currentTimeMillis() + 45_000L
  }

  /** 已带 displayName/avatar/planKey/suspended 的好友数据直接喂缓存 */
  fun rememberFriend(
    jid: String,
    displayName: String,
    avatar: String,
    planKey: String,
    suspendedAccount: Boolean,
  ) {
    // Suspension is recorded first, so a suspended friend's entries are cleared and not written
    // again.
    noteSuspended(jid, suspendedAccount)
    if (!suspendedAccount) {
      put(jid, displayName, avatar)
      notePlan(jid, planKey)
    }
  }

  /** 好友缓存有效期截止时间（毫秒） */
  private var friendsFreshUntilMs: Long = 0L

  /** 拉取好友列表补全昵称/头像/档位/注销标记 */
  fun refreshFromFriends() {
    // Skips while the 45-second window set by markFriendsFresh is open.
    if (System.currentTimeMillis() < friendsFreshUntilMs) return
    val s = store.session ?: return
    try {
      val resp = api().request("GET", "/v1/friends", token = s.token)
      if (!resp.ok) return
      // Reads "friends" and falls back to "items"; if neither exists it returns without opening
      // the window, so the next call tries again.
      val arr = JSONObject(resp.body).optJSONArray("friends")
        ?: JSONObject(resp.body).optJSONArray("items")
        ?: return
      for (i in 0 until arr.length()) {
        val f = arr.optJSONObject(i) ?: continue
        val jid = f.optString("jid").ifBlank { f.optString("peer") }
        val name = f.optString("displayName").ifBlank { f.optString("title") }
        val avatar = f.optString("avatar")
        val sus = f.optBoolean("suspended", false)
        noteSuspended(jid, sus)
        if (!sus) {
          put(jid, name, avatar)
          notePlan(jid, f.optString("planKey"))
        }
      }
      // Reached only after a parsed list, so non-ok responses and exceptions leave the window
      // closed and allow a retry.
      markFriendsFresh()
    } catch (_: Throwable) {}
  }

  /** 群 / 频道成员目录预热 */
  fun warmMembers(peer: String, kind: String) {
    val s = store.session ?: return
    val p = peer.trim()
    if (p.isBlank()) return
    // Only the first 100 members are fetched.
    val path = if (kind == "channel") {
      "/v1/channels/members?peer=${enc(p)}&limit=100&offset=0"
    } else {
      "/v1/groups/members?peer=${enc(p)}&limit=100&offset=0"
    }
    try {
      val resp = api().request("GET", path, token = s.token)
      if (!resp.ok) return
      val arr = JSONObject(resp.body).optJSONArray("members") ?: return
      for (i in 0 until arr.length()) {
        val m = arr.optJSONObject(i) ?: continue
        // Blank keys or names from these fallbacks are ignored by put.
        val jid = m.optString("jid").ifBlank { m.optString("nick") }.ifBlank { m.optString("id") }
        val name = m.optString("displayName").ifBlank { m.optString("name") }.ifBlank { m.optString("title") }
        val avatar = m.optString("avatar")
        put(jid, name, avatar)
      }
    } catch (_: Throwable) {}
  }

  /** 为会话列表中缺昵称的对端 / 群发送者批量补拉资料，返回有变化的数量 */
  fun fetchMissingProfiles(dialogs: List<DialogDto>): Int {
    val s = store.session ?: return 0
    val domain = s.jid.substringAfter("@").ifBlank { "im.localhost" }
    val pairs = LinkedHashMap<String, String>()
    fun enqueue(candidate: String, peer: String, id: String) {
      // At most 6 profiles are queued per call.
      if (pairs.size >= 6) return
      val u = nickKey(XmppAddresses.mucOccupantBase(candidate))
      if (u.isBlank() || pairs.containsKey(u) || profileTried.contains(u)) return
      val cachedName = names[u]
      // A peer that already has a readable cached name needs no fetch.
      if (!cachedName.isNullOrBlank() && !looksLikeUid(cachedName)) return
      // A plain nickname that is neither a UID nor contains "@" is skipped, since no JID can be
      // built for it.
      if (!looksLikeUid(u) && !candidate.contains("@")) return
      val jid = when {
        candidate.contains("@") && !candidate.contains("@conference.") -> candidate.substringBefore("/")
        peer.contains("@") && !peer.contains("@conference.") && nickKey(peer) == u -> peer.substringBefore("/")
        id.contains("@") && !id.contains("@conference.") && nickKey(id) == u -> id.substringBefore("/")
        else -> "$u@$domain"
      }
      if (jid.substringBefore("@").isBlank() || jid.contains("@conference.")) return
      pairs[u] = jid
    }
    for (d in dialogs) {
      if (pairs.size >= 6) break
      // One-to-one chats queue the peer, plus the title when it is a UID or JID; group-like
      // dialogs queue the last sender unless it is the self marker "你".
      if (d.kind == "chat" && !d.system) {
        enqueue(d.peer.ifBlank { d.id }, d.peer, d.id)
        if (looksLikeUid(d.title) || d.title.contains("@")) {
          enqueue(d.title, d.peer, d.id)
        }
      }
      if ((d.kind == "group" || d.kind == "channel" || d.kind == "chatroom") &&
        d.lastFrom.isNotBlank() && d.lastFrom != "你"
      ) {
        enqueue(d.lastFrom, d.peer, d.id)
      }
    }
    if (pairs.isEmpty()) return 0
    val updated = AtomicInteger(0)
    parallel(pairs.entries.toList(), 3) { (nick, jid) ->
      if (!profileTried.add(nick)) return@parallel
      // 请求失败时允许下次重试
      val resp = try {
        api().request("GET", "/v1/profile?jid=${enc(jid)}", token = s.token)
      } catch (_: Throwable) {
        profileTried.remove(nick)
        return@parallel
      }
      // A non-ok response keeps the key in profileTried, so it is not requested again.
      if (!resp.ok) return@parallel
      val p = JSONObject(resp.body)
      val prevName = names[nick]
      val resolvedJid = p.optString("jid").ifBlank { jid }
      val sus = p.optBoolean("suspended", false)
      // Read before noteSuspended, so a peer that became suspended in this call is counted.
      val wasSuspended = isSuspended(resolvedJid)
      noteSuspended(resolvedJid, sus)
      if (!sus) {
        put(resolvedJid, p.optString("displayName"), p.optString("avatar"))
        notePlan(resolvedJid, p.optString("planKey"))
      }
      val after = names[nick]
      if (sus && !wasSuspended) updated.incrementAndGet()
      // Each peer adds at most one, since a suspended peer's name is removed; if resolvedJid has a
      // different key than nick, the name lands elsewhere and is not counted.
      if (after != null && after.isNotBlank() && after != prevName) updated.incrementAndGet()
    }
    return updated.get()
  }

  /**
   * Pool size is min(workers, items), exceptions from block are swallowed by runCatching, and
   * every future is awaited before shutdown, so all writes are done when this returns.
   */
  private fun <T> parallel(items: List<T>, workers: Int, block: (T) -> Unit) {
    if (items.isEmpty()) return
    val pool = Executors.newFixedThreadPool(minOf(workers, items.size))
    try {
      val futures = items.map { pool.submit { runCatching { block(it) } } }
      futures.forEach { it.get() }
    } finally {
      pool.shutdown()
    }
  }

  fun notePlan(raw: String, planKey: String) {
    val u = nickKey(raw)
    if (u.isBlank()) return
    // Stores whatever DialogList.badgePlan returns, even for a blank planKey.
    plans[u] = DialogList.badgePlan(planKey)
  }

  fun planOf(raw: String): String? {
    val u = nickKey(raw)
    // null means no plan was ever recorded for the key.
    return if (u.isBlank() || !plans.containsKey(u)) null else plans[u]
  }

  /** 预热群/频道成员，并按本地域补拉发送者资料 */
  fun warmChatSenders(peer: String, kind: String, senderNicks: Collection<String>) {
    // Only groups and channels warm the member list; chatrooms go straight to profile lookups.
    if (kind == "group" || kind == "channel") warmMembers(peer, kind)
    val s = store.session ?: return
    val domain = s.jid.substringAfter("@").ifBlank { "im.localhost" }
    // Up to 12 senders are fetched one by one, with no profileTried tracking, so they are
    // requested again on each call until both name and avatar are cached.
    for (nick in senderNicks.take(12)) {
      val u = nickKey(nick)
      if (u.isBlank()) continue
      val cachedName = names[u]
      val hasName = !cachedName.isNullOrBlank() && !looksLikeUid(cachedName)
      val hasAvatar = avatars.containsKey(u)
      if (hasName && hasAvatar) continue
      // A plain nickname with some cached name is left alone, since no JID can be derived for it.
      if (!looksLikeUid(nick) && !nick.contains("@") && !cachedName.isNullOrBlank()) continue
      val jid = if (nick.contains("@")) nick.substringBefore("/") else "$u@$domain"
      try {
        val resp = api().request("GET", "/v1/profile?jid=${enc(jid)}", token = s.token)
        if (!resp.ok) continue
        val p = JSONObject(resp.body)
        put(p.optString("jid").ifBlank { jid }, p.optString("displayName"), p.optString("avatar"))
      } catch (_: Throwable) {}
    }
  }

  fun resolve(raw: String): String {
    val u = nickKey(raw)
    if (u.isBlank()) return raw
    names[u]?.let { if (it.isNotBlank() && !looksLikeUid(it)) return it }
    return if (looksLikeUid(raw) || raw.contains("@")) raw.substringBefore("@").ifBlank { raw } else raw
  }

  fun resolveAvatar(raw: String): String {
    val u = nickKey(raw)
    // Returns "" for unknown peers.
    return avatars[u].orEmpty()
  }

  fun isSuspended(raw: String): Boolean {
    val u = nickKey(raw)
    return u.isNotBlank() && suspended.contains(u)
  }

  fun noteSuspended(raw: String, on: Boolean) {
    val u = nickKey(raw)
    if (u.isBlank()) return
    if (on) {
      suspended.add(u)
      names.remove(u)
      avatars.remove(u)
      plans.remove(u)
    } else {
      suspended.remove(u)
    }
  }

  fun enrichTitle(dialog: DialogDto): String {
    val isChat = dialog.kind == "chat" && !dialog.system
    if (isChat) {
      val peer = dialog.peer.ifBlank { dialog.id }
      // A suspended chat peer always shows this fixed label, whatever name is cached.
      if (isSuspended(peer)) return "已注销账号"
    }
    val t = dialog.title.trim()
    // Fixed system titles are passed through untouched.
    if (t == "草稿" || t == "好友申请" || t == "系统公告" || t == "系统消息") return t
    val isGroup = dialog.kind == "group" || dialog.kind == "channel"
    if (isGroup) return if (t.isNotBlank()) t else "会话"
    val peerJid = dialog.peer.ifBlank { dialog.id }
    val u = nickKey(peerJid)
    names[u]?.let { if (it.isNotBlank() && !looksLikeUid(it)) return it }
    if (t.isBlank()) {
      val raw = peerJid
      return when {
        raw.contains("@") || looksLikeUid(raw) -> raw.substringBefore("@").ifBlank { "会话" }
        raw.isNotBlank() -> raw
        else -> "会话"
      }
    }
    // A UID or JID title is shortened to its local part, such as "u42@x" to "u42".
    if (looksLikeUid(t) || t.contains("@")) return t.substringBefore("@")
    return t
  }

  fun enrichPreviewFrom(lastFrom: String): String =
    if (lastFrom.isBlank() || lastFrom == "你") lastFrom else resolve(lastFrom)

  /** 公开资料，含头像 URL */
  data class PeerProfile(
    val jid: String = "",
    val displayName: String = "",
    /** 头像 URL */
    val avatar: String = "",
    /** 数字注册号（不带 u 前缀，不含 JID 域名） */
    val numId: String = "",
    /** publicId，缺省取 handle；注销后为空 */
    val publicId: String = "",
    val bio: String = "",
    val createdAt: String = "",
    val planKey: String = "",
    val suspended: Boolean = false,
  )

  /** 按 JID 拉公开资料并写入本地 avatars/names 缓存 */
  fun fetchProfile(jidRaw: String): PeerProfile? {
    val s = store.session ?: return null
    val domain = s.jid.substringAfter("@").ifBlank { "im.localhost" }
    val jid =
      when {
        jidRaw.contains("@") -> jidRaw.substringBefore("/")
        // A bare nickname is completed with the session domain, falling back to "im.localhost".
        jidRaw.isNotBlank() -> "$jidRaw@$domain"
        else -> return null
      }
    return try {
      val resp = api().request("GET", "/v1/profile?jid=${enc(jid)}", token = s.token)
      if (!resp.ok) return null
      val p = JSONObject(resp.body)
      val resolvedJid = p.optString("jid").ifBlank { jid }
      val rawName = p.optString("displayName")
      val rawAvatar = p.optString("avatar")
      val sus = p.optBoolean("suspended", false)
      noteSuspended(resolvedJid, sus)
      if (!sus) {
        put(resolvedJid, rawName, rawAvatar)
        notePlan(resolvedJid, p.optString("planKey"))
      }
      var numId =
        when (val idVal = p.opt("id")) {
          is Number -> {
            val idL = idVal.toLong()
            if (idL > 0) idL.toString() else ""
          }
          else -> {
            val idRaw = idVal?.toString()?.trim().orEmpty()
            if (idRaw.isBlank() || idRaw == "0" || idRaw == "null") "" else idRaw
          }
        }
      if (numId.isBlank()) {
        numId = p.optString("numId")
      }
      if (numId.isBlank()) {
        val localPart = nickKey(jid).removePrefix("u")
        if (localPart.all { c -> c.isDigit() }) numId = localPart
      }
      // A suspended profile keeps jid, numId and createdAt but blanks its personal fields.
      PeerProfile(
        jid = resolvedJid,
        displayName = if (sus) "" else rawName,
        avatar = if (sus) "" else rawAvatar,
        numId = numId,
        publicId = if (sus) "" else p.optString("publicId").ifBlank { p.optString("handle") },
        bio = if (sus) "" else p.optString("bio"),
        createdAt = p.optString("createdAt"),
        planKey = if (sus) "" else p.optString("planKey"),
        suspended = sus,
      )
    } catch (_: Throwable) {
      null
    }
  }
}
