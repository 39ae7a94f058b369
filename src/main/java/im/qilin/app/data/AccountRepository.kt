/*
 * Wraps account-related server calls (profile, VIP orders, paid storage, directory search, friend
 * requests, room creation, device sessions, privacy prefs, blocks, 2FA, feedback and account
 * deletion) on top of ApiClient, using the token of the session SessionStore currently holds. Most
 * methods follow one path: read the token, send the request inside runCatching so a thrown
 * transport error becomes a null or failure value, check the status, then parse with
 * AccountParsers or a local JSON read. Three StateFlows (profile, vip, storage) hold shared state
 * that some calls update. Profile edits are also mirrored into the stored session through
 * patchAccount. Writes to profile are skipped when the session token changed while the request was
 * in flight.
 */
package im.qilin.app.data

import im.qilin.app.data.local.LocalStore
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * 账号相关的服务端调用：
 * 个人资料 / VIP / 付费存储 / 目录搜索 / 好友申请 / 群聊·频道·聊天室创建 /
 * 设备会话 / 隐私偏好 / 拉黑 / 两步验证 / 反馈 / 注销。
 */
class AccountRepository(
    private val api: ApiClient,
    private val store: SessionStore,
    /** Local dialog cache; rooms created here are listed at once through [addDialog]. */
    private val local: LocalStore? = null,
) {

    /**
     * Null when no session is held; each caller returns its failure value at once in that case,
     * before any network call.
     */
    private fun token(): String? = store.session?.token

    // ---- 个人资料 ----

    /** 拉取 /v1/auth/me，刷新本地资料；返回新资料或 null */
    fun refreshMe(): AccountProfile? {
        val me = store.session ?: return null
        // A blank token also ends the refresh here without a request, unlike the token() path used
        // by the other calls.
        if (me.token.isBlank()) return null
        val res = runCatching { api.request("GET", "/v1/auth/me", null, me.token) }.getOrNull() ?: return null
        if (!res.ok) return null
        // The parse base is the live profile only if the same login is still active; otherwise it
        // is rebuilt from the session snapshot taken above, with the avatar copied in because
        // fromSession leaves it unset.
        val old = _profile.value.takeIf { store.session?.token == me.token } ?: fromSession(me).copy(avatar = me.avatar)
        val parsed = AccountParsers.parseMe(res.body, old)
        // The same-token check keeps a late response from overwriting the profile of an account
        // switched to meanwhile. The disk patch below runs either way, keeps the old email and jid
        // when the parsed ones are blank, but overwrites name, publicId and avatar as parsed.
        if (store.session?.token == me.token) _profile.value = parsed
        // 同步磁盘中的会话镜像，避免下次打开看到陈旧名字
        store.patchAccount(me.token) { s ->
            s.copy(
                email = parsed.email.ifBlank { s.email },
                displayName = parsed.displayName,
                publicId = parsed.publicId,
                jid = parsed.jid.ifBlank { s.jid },
                avatar = parsed.avatar
            )
        }
        return parsed
    }

    /** 拉取 /v1/vip/me，刷新钱包概览；返回 null 表示失败 */
    fun refreshVip(): VipMe? {
        // Returns null without changing the vip flow on any failure, so the last good overview
        // stays visible.
        val t = token() ?: return null
        val res = runCatching { api.request("GET", "/v1/vip/me", null, t) }.getOrNull() ?: return null
        if (!res.ok) return null
        val parsed = AccountParsers.parseVip(res.body)
        _vip.value = parsed
        return parsed
    }

    /** 拉取 /v1/proxy/nodes?tier= */
    fun proxyNodes(tier: String): Pair<List<ProxyNode>, Boolean> {
        // The Boolean is true only for HTTP 403. A transport error or any other non-2xx status
        // gives (empty, false), so callers can tell "not allowed for this tier" from "request
        // failed".
        val t = token() ?: return emptyList<ProxyNode>() to false
        val res = runCatching { api.request("GET", "/v1/proxy/nodes?tier=$tier", null, t) }.getOrNull()
            ?: return emptyList<ProxyNode>() to false
        if (res.status == 403) return emptyList<ProxyNode>() to true
        if (!res.ok) return emptyList<ProxyNode>() to false
        return AccountParsers.parseProxyNodes(res.body) to false
    }

    // ---- VIP 商城 / 订单 ----

    /** GET /v1/vip/plans */
    fun vipPlans(): List<VipPlan>? {
        // Null means failure; an empty list means the server listed no plans.
        val t = token() ?: return null
        val res = runCatching { api.request("GET", "/v1/vip/plans", null, t) }.getOrNull() ?: return null
        if (!res.ok) return null
        return AccountParsers.parseVipPlans(res.body)
    }

    /** GET /v1/vip/orders。 */
    data class VipOrderPage(val orders: List<VipOrder>, val hasMore: Boolean)

    /** 分页拉取订单，默认 limit=30 */
    fun vipOrders(offset: Int = 0, limit: Int = 30): VipOrderPage? {
        val t = token() ?: return null
        val res = runCatching {
            api.request("GET", "/v1/vip/orders?limit=$limit&offset=$offset", null, t)
        }.getOrNull() ?: return null
        if (!res.ok) return null
        val orders = AccountParsers.parseVipOrders(res.body)
        /**
         * hasMore is forced false on an empty page even if the server says true, and false when
         * the body is not a JSON object. For example, 0 orders with hasMore=true yields false,
         * which stops paging.
         */
        val hasMore = orders.isNotEmpty() &&
            runCatching { JSONObject(res.body).optBoolean("hasMore", false) }.getOrDefault(false)
        return VipOrderPage(orders, hasMore)
    }

    /** POST /v1/vip/checkout — 成功返回创建好的订单；失败带中文原因。 */
    fun vipCheckout(planKey: String, months: Int, payCurrency: String): VipPayResult {
        // Failure comes from three sources: no login, a thrown request, or an unparsable checkout
        // body. Each gets a fixed message except non-2xx responses, whose text comes from
        // vipError.
        val t = token() ?: return VipPayResult.Fail("请先登录")
        val body = JSONObject()
            .put("planKey", planKey).put("months", months).put("payCurrency", payCurrency)
            .toString()
        val res = runCatching { api.request("POST", "/v1/vip/checkout", body, t) }.getOrNull()
            ?: return VipPayResult.Fail("下单失败")
        if (!res.ok) return VipPayResult.Fail(AccountParsers.vipError(res.body, "下单失败"))
        val o = AccountParsers.parseCheckout(res.body) ?: return VipPayResult.Fail("下单失败")
        return VipPayResult.Ok(o)
    }

    /** GET /v1/vip/orders/[id] — 轮询订单状态 */
    fun vipRefreshOrder(orderId: String): VipOrderRefresh? {
        val t = token() ?: return null
        val res = runCatching { api.request("GET", "/v1/vip/orders/$orderId", null, t) }.getOrNull()
            ?: return null
        if (!res.ok) return null
        val refresh = AccountParsers.parseVipRefresh(res.body)
        // A paid order triggers a second blocking request to refresh the vip flow. Its result is
        // ignored and does not change what this call returns.
        if (refresh.status == "paid") refreshVip() // 即时同步钱包概览
        return refresh
    }

    /** POST /v1/vip/orders/[id]/simulate-pay（模拟付款）— null=成功，否则错误文案 */
    fun vipSimulatePay(orderId: String): String? {
        // Null means success. The vip flow is refreshed only after a 2xx response.
        val t = token() ?: return "请先登录"
        val res = runCatching { api.request("POST", "/v1/vip/orders/$orderId/simulate-pay", null, t) }
            .getOrNull() ?: return "确认失败"
        if (!res.ok) return AccountParsers.vipError(res.body, "确认失败")
        refreshVip()
        return null
    }

    // ---- 付费存储池 ----

    /** 分页列出付费存储文件 + 存储用量；更新 storage StateFlow。 */
    fun listPaidFiles(kind: String, year: Int, month: Int, day: Int, offset: Int): PaidFilePage? {
        // Each successful page replaces the storage flow with the usage figures carried by that
        // page.
        val t = token() ?: return null
        val res = runCatching {
            api.request("GET", StoragePoolOps.listPath(kind, year, month, day, offset), null, t)
        }.getOrNull() ?: return null
        if (!res.ok) return null
        val page = StoragePoolOps.parsePage(res.body)
        _storage.value = page.storage
        return page
    }

    /** 删除一个付费存储文件 */
    fun deletePaidFile(id: String): Boolean {
        val t = token() ?: return false
        // A blank id is rejected locally after the token check, so no DELETE is sent for it.
        if (id.isBlank()) return false
        val res = runCatching { api.request("DELETE", StoragePoolOps.deletePath(id), null, t) }.getOrNull()
            ?: return false
        return res.ok
    }

    /** GET /v1/storage/objects?pool=paid — 刷新存储用量 */
    fun refreshStorage(): StoragePool {
        // Every failure returns the cached value unchanged, so callers cannot tell a failed
        // refresh from one that found nothing new.
        val t = token() ?: return _storage.value
        val res = runCatching { api.request("GET", "/v1/storage/objects?pool=paid", null, t) }.getOrNull()
            ?: return _storage.value
        if (!res.ok) return _storage.value
        val parsed = AccountParsers.parseStorage(res.body)
        _storage.value = parsed
        return parsed
    }

    // ---- 目录搜索 / 好友申请 ----

    /** 目录搜索结果页：hasMore 来自服务端 */
    data class DirectoryPage(val users: List<DirectoryHit>, val hasMore: Boolean)

    /** GET /v1/directory?q= */
    fun directory(q: String, offset: Int = 0, limit: Int = 30): DirectoryPage? {
        /**
         * Without a login the result is null. A blank or whitespace-only query returns an empty
         * page with no request. A non-2xx status also gives an empty page, so null otherwise means
         * only a thrown request.
         */
        val t = token() ?: return null
        val trimmed = q.trim()
        if (trimmed.isEmpty()) return DirectoryPage(emptyList(), false)
        /**
         * The trimmed query is URL-encoded. For example, " a b " is sent as q=a+b.
         */
        val url = "/v1/directory?q=${enc(trimmed)}&limit=$limit&offset=$offset"
        val res = runCatching { api.request("GET", url, null, t) }.getOrNull() ?: return null
        if (!res.ok) return DirectoryPage(emptyList(), false)
        val users = AccountParsers.parseDirectory(res.body)
        /**
         * Same rule as vipOrders: hasMore is true only with at least one hit and a JSON hasMore of
         * true.
         */
        val hasMore = users.isNotEmpty() &&
            runCatching { JSONObject(res.body).optBoolean("hasMore", false) }.getOrDefault(false)
        return DirectoryPage(users, hasMore)
    }

    /** POST /v1/friend-requests */
    fun requestFriend(email: String): FriendAddResult {
        val t = token() ?: return FriendAddResult.Failure("没有找到这个邮箱")
        // The friend request always carries an empty message.
        val body = JSONObject().put("email", email).put("message", "").toString()
        val res = runCatching { api.request("POST", "/v1/friend-requests", body, t) }.getOrNull()
            ?: return FriendAddResult.Failure("无法连接服务器，请检查网络后重试")
        // parseFriendAdd receives every status, including errors, and decides the result from
        // status and body.
        return AccountParsers.parseFriendAdd(res.status, res.body)
    }

    // ---- 个人资料保存 ----

    /** POST /v1/account/profile；成功时返回指向自己的单聊 DialogDto */
    fun saveProfile(
        displayName: String,
        publicId: String,
        bio: String,
        birthday: String,
        /** 仅未完成资料时必填 */
        email: String = "",
        /** 仅未完成资料时必填 */
        password: String = "",
        /** 仅未完成资料时必填，邮箱验证码 */
        code: String = "",
    ): CreateResult {
        // The bio is trimmed and cut to 70 characters. The avatar is resent from the current
        // profile, so this call never changes it by itself.
        val t = token() ?: return CreateResult.Failure("帐号信息没有保存")
        val old = _profile.value
        val body = JSONObject()
            .put("displayName", displayName.trim())
            .put("publicId", publicId.trim())
            .put("bio", bio.trim().take(70))
            .put("avatar", old.avatar)
            .put("birthday", birthday)
        // Email, password and code are sent only while the profile is still incomplete; otherwise
        // those arguments are ignored.
        if (old.profileIncomplete) {
            body.put("email", email.trim())
            body.put("password", password)
            body.put("code", code.trim())
        }
        val res = runCatching { api.request("POST", "/v1/account/profile", body.toString(), t) }.getOrNull()
            ?: return CreateResult.Failure("帐号信息没有保存")
        // A body that is not JSON becomes an empty object, so the opt* reads below fall back to
        // their defaults.
        val data = runCatching { JSONObject(res.body) }.getOrElse { JSONObject() }
        if (!res.ok) {
            // This local code shadows the verification-code parameter. The second Failure argument
            // is true only for the taken and bad-handle error codes.
            val code = data.optString("error")
            return CreateResult.Failure(
                data.optString("message").ifBlank { "帐号信息没有保存" },
                code == "taken" || code == "bad-handle"
            )
        }

        // 服务端返回的字段就是真值，只在字段缺失时回退到本地
        val nextEmail = if (data.has("email")) data.optString("email") else old.email
        // profileIncomplete keeps its old value when the response omits it.
        val completeAfter = data.optBoolean("profileIncomplete", old.profileIncomplete)
        val nextName = data.optString("displayName").ifBlank { displayName.trim() }
        // Unlike the other fields, publicId has no local fallback: a response without it yields an
        // empty string.
        val nextPublicId = data.optString("publicId")
        val nextBio = if (data.has("bio")) data.optString("bio") else bio.trim().take(70)
        val nextAvatar = if (data.has("avatar")) data.optString("avatar") else old.avatar
        val nextBirthday = if (data.has("birthday")) data.optString("birthday") else birthday
        val next = old.copy(
            profileIncomplete = completeAfter,
            email = nextEmail,
            displayName = nextName,
            publicId = nextPublicId,
            bio = nextBio,
            avatar = nextAvatar,
            birthday = nextBirthday
        )
        // The flow is updated only if the same login is still active. The disk mirror is patched
        // for token t either way.
        if (store.session?.token == t) _profile.value = next
        store.patchAccount(t) { s ->
            s.copy(
                email = next.email,
                displayName = next.displayName,
                publicId = next.publicId,
                avatar = next.avatar
            )
        }
        // The dialog points at the user's own jid from the profile, which this call does not
        // change, with the saved display name as its title.
        return CreateResult.Ok(
            DialogDto(
                id = next.jid,
                title = next.displayName,
                kind = "chat"
            )
        )
    }

    // ---- 头像 ----

    /** 上传一张 jpeg 并写入资料；null=成功，否则失败文案 */
    fun uploadAvatar(jpeg: ByteArray): String? {
        // Runs in three steps that must succeed in order: reserve an upload slot, upload the bytes
        // to it, then write the slot's getUrl into the profile.
        val t = token() ?: return "头像没有保存"

        // 取一个上传槽
        val slotBody = JSONObject()
            .put("size", jpeg.size)
            .put("mime", "image/jpeg")
            .put("role", "avatar")
            .put("visibility", "public")
            .toString()
        val slotRes = runCatching { api.request("POST", "/v1/storage/slots", slotBody, t) }.getOrNull()
            ?: return "头像上传名额不足"
        val slot = runCatching { JSONObject(slotRes.body) }.getOrElse { JSONObject() }
        val objId = slot.optString("id")
        // A slot counts only if the status is 2xx and the body has a non-blank id. The server's
        // message is preferred over the fixed text.
        if (!slotRes.ok || objId.isBlank()) return slot.optString("message").ifBlank { "头像上传名额不足" }

        // 传字节
        val putStatus = runCatching {
            // putBytes reports an HTTP status. A thrown error maps to 0, which fails the 2xx check
            // below like any non-2xx status.
            api.putBytes("/v1/storage/objects/${enc(objId)}/bytes", jpeg, "image/jpeg")
        }.getOrDefault(0)
        if (putStatus !in 200..299) return "头像没有上传成功"
        // The return inside ifBlank leaves uploadAvatar itself, so a slot without a getUrl ends
        // the upload after the bytes are already stored.
        val getUrl = slot.optString("getUrl").trim().ifBlank { return "头像地址无效" }

        // 写入资料记录
        val old = _profile.value
        // The whole profile record is resent with the current values and only the avatar replaced.
        // Email, password and code are never sent here.
        val patchBody = JSONObject()
            .put("displayName", old.displayName)
            .put("publicId", old.publicId)
            .put("bio", old.bio)
            .put("avatar", getUrl)
            .put("birthday", old.birthday)
            .toString()
        val res = runCatching { api.request("POST", "/v1/account/profile", patchBody, t) }.getOrNull()
            ?: return "头像没有保存"
        val data = runCatching { JSONObject(res.body) }.getOrElse { JSONObject() }
        if (!res.ok) return data.optString("message").ifBlank { "头像没有保存" }
        // The server's stored avatar URL wins; the slot URL is used only if the response has none.
        val nextAvatar = data.optString("avatar").ifBlank { getUrl }
        // Birthday is taken from the response when present, so the flow matches what the server
        // saved.
        if (store.session?.token == t) {
            val nextBirthday = if (data.has("birthday")) data.optString("birthday") else old.birthday
            _profile.value = old.copy(avatar = nextAvatar, birthday = nextBirthday)
        }
        store.patchAccount(t) { s -> s.copy(avatar = nextAvatar) }
        return null
    }

    // ---- 聊天室创建 ----

    /** 当前登录用户拥有的聊天室 */
    fun ownedChatrooms(): List<ChatroomDto> {
        // Reads a single page of up to 100 rooms. No login, a thrown request or a non-2xx status
        // all give an empty list.
        val call = authed("GET", "/v1/chatrooms?mine=1&limit=100") ?: return emptyList()
        if (!call.ok) return emptyList()
        val arr = call.json.optJSONArray("rooms") ?: return emptyList()
        // Entries that are not objects, or that ChatroomWire.parse rejects, are dropped instead of
        // failing the whole list.
        return (0 until arr.length()).mapNotNull { ChatroomWire.parse(arr.optJSONObject(it) ?: return@mapNotNull null) }
    }

    /** POST /v1/chatrooms — 返回可直接跳转的 DialogDto */
    fun createChatroom(title: String, publicId: String, topic: String, about: String): CreateResult {
        // A null from ChatroomWire.input means the fields failed local checks, so no request is
        // sent.
        val body = ChatroomWire.input(title, publicId, topic, about)
            ?: return CreateResult.Failure("请检查聊天室名称、自定义 ID、主题和简介")
        val call = authed("POST", "/v1/chatrooms", body) ?: return CreateResult.Failure("无法连接服务器")
        if (!call.ok) {
            // taken and handle-taken share one message. For any other code, JsonParsers.errorOf
            // reads the error from the re-serialized body. The flag is true only for the three
            // handle-related codes.
            val code = call.json.optString("error")
            return CreateResult.Failure(
                when (code) {
                    "bad-handle" ->
                        "自定义 ID 需要 3 到 32 位，由英文字母、数字、.、_、- 组成，并且至少有一个字母"
                    "taken", "handle-taken" -> "自定义 ID 已被使用"
                    else -> JsonParsers.errorOf(call.json.toString(), "聊天室创建失败")
                },
                code == "taken" || code == "handle-taken" || code == "bad-handle"
            )
        }
        // The whole response body is parsed as the created room.
        val room = ChatroomWire.parse(call.json)
            ?: return CreateResult.Failure("聊天室资料无效")
        // The room jid serves as both the dialog id and the peer.
        return CreateResult.Ok(
            DialogDto(id = room.jid, title = room.title, kind = "chatroom", peer = room.jid, avatar = room.avatar)
        )
    }

    // ---- 频道/群聊创建 ----

    /** POST /v1/channels */
    fun createChannel(title: String, username: String, about: String, isPublic: Boolean): CreateResult {
        // The about text is trimmed and capped at 70 characters. Visibility is sent as "public" or
        // "private" from the flag.
        val t = token() ?: return CreateResult.Failure("频道没有创建")
        val body = JSONObject()
            .put("title", title.trim())
            .put("username", username.trim())
            .put("about", about.trim().take(70))
            .put("visibility", if (isPublic) "public" else "private")
            .toString()
        val res = runCatching { api.request("POST", "/v1/channels", body, t) }.getOrNull()
            ?: return CreateResult.Failure("频道没有创建")
        // parseCreated turns every status and body into Ok or Failure, with the given fallback
        // text.
        return AccountParsers.parseCreated(res.status, res.body, "channel", title.trim(), isPublic, "频道没有创建")
    }

    /** POST /v1/groups — 为已有的房间 JID 注册群聊资料，成功时会话指向该房间 */
    fun registerGroup(roomJid: String, title: String, isPublic: Boolean, publicId: String, about: String): CreateResult {
        val t = token() ?: return CreateResult.Failure("群聊没有创建")
        val body = JSONObject()
            .put("id", roomJid.substringBefore("@"))
            .put("title", title.trim())
            .put("public", isPublic)
            .put("publicId", publicId.trim())
            .put("about", about.trim().take(70))
            .put("members", JSONArray())
            .toString()
        val res = runCatching { api.request("POST", "/v1/groups", body, t) }.getOrNull()
            ?: return CreateResult.Failure("群聊没有创建")
        val created = AccountParsers.parseCreated(res.status, res.body, "group", title.trim(), isPublic, "群聊没有创建")
        // parseCreated builds the dialog from the response (its id is the server's dialog id); the
        // peer is the full room JID the caller supplied.
        return when (created) {
            is CreateResult.Ok -> CreateResult.Ok(
                created.dialog.copy(peer = roomJid)
            )
            else -> created
        }
    }

    /**
     * Lists a room created on this device in the local dialog cache at once, before the next
     * dialog sync brings it from the server. Nothing happens without a session or a local store.
     */
    suspend fun addDialog(id: String, title: String, kind: String, peer: String) {
        // A missing or blank account jid, a blank id or no local store each end the call silently.
        val jid = store.session?.jid?.takeIf { it.isNotBlank() } ?: return
        if (id.isBlank()) return
        val db = local ?: return
        // An existing row is reused so its other cached fields survive; a new row gets the current
        // instant as lastAt in ISO-8601 form.
        val existing = db.getDialog(jid, id)
        val row = (existing ?: DialogDto(id = id, title = title, kind = kind, lastAt = java.time.Instant.now().toString()))
            .copy(title = title.ifBlank { existing?.title.orEmpty() }, kind = kind, peer = peer)
        db.saveDialogs(jid, listOf(row), true)
    }

    // ---- 设备会话列表 ----

    data class SessionPage(val sessions: List<DeviceSession>, val hasMore: Boolean)

    /** GET /v1/sessions；limit>0 时分页 */
    fun sessions(offset: Int = 0, limit: Int = 0): SessionPage? {
        val t = token() ?: return null
        /**
         * With limit 0 no query is sent and the full list is expected. With limit=20 and offset=40
         * the path ends in ?limit=20&offset=40.
         */
        val query = if (limit > 0) "?limit=$limit&offset=$offset" else ""
        val res = runCatching { api.request("GET", "/v1/sessions$query", null, t) }.getOrNull()
            ?: return null
        if (!res.ok) return null
        val list = AccountParsers.parseSessions(res.body)
        /**
         * hasMore can be true only when paging was requested and the returned list is non-empty.
         */
        val hasMore = limit > 0 &&
            runCatching { JSONObject(res.body).optBoolean("hasMore", false) }.getOrDefault(false)
        return SessionPage(list, hasMore && list.isNotEmpty())
    }

    /** POST /v1/sessions/seen — 上报本机设备的活跃，失败忽略 */
    fun reportSeen(deviceId: String, label: String) {
        val t = token() ?: return
        val body = JSONObject().put("deviceId", deviceId).put("deviceLabel", label).toString()
        // The response and any thrown error are discarded, so reporting never affects the caller.
        runCatching { api.request("POST", "/v1/sessions/seen", body, t) }
    }

    /** POST /v1/sessions/terminate-others，返回剩余会话列表；有新 xmppTicket 时写回会话 */
    fun terminateOthers(): List<DeviceSession>? {
        val t = token() ?: return null
        // The body is an empty JSON object.
        val res = runCatching { api.request("POST", "/v1/sessions/terminate-others", "{}", t) }.getOrNull()
            ?: return null
        if (!res.ok) return null
        val json = runCatching { JSONObject(res.body) }.getOrNull()
        val ticket = json?.optString("xmppTicket").orEmpty()
        // The ticket is written only when non-blank, and it goes to the stored session that owns
        // token t.
        if (ticket.isNotBlank()) store.patchAccount(t) { s -> s.copy(xmppTicket = ticket) }
        return AccountParsers.parseSessions(res.body)
    }

    /** DELETE /v1/sessions/[sid]，返回剩余会话列表 */
    fun terminate(sid: String): List<DeviceSession>? {
        val t = token() ?: return null
        // The session id is URL-encoded as a path segment.
        val res = runCatching { api.request("DELETE", "/v1/sessions/${enc(sid)}", null, t) }.getOrNull()
            ?: return null
        if (!res.ok) return null
        return AccountParsers.parseSessions(res.body)
    }

    // ---- 隐私偏好 ----

    data class Prefs(val autoAcceptFriends: Boolean = false, val sessionInactiveDays: Int = 180)

    /** GET /v1/account/prefs */
    fun prefs(): Prefs? {
        val t = token() ?: return null
        val res = runCatching { api.request("GET", "/v1/account/prefs", null, t) }.getOrNull() ?: return null
        if (!res.ok) return null
        val o = runCatching { JSONObject(res.body) }.getOrNull() ?: return null
        /**
         * Missing fields default to false and 180 days. The same parse is used after saving.
         */
        return Prefs(o.optBoolean("autoAcceptFriends"), o.optInt("sessionInactiveDays", 180))
    }

    /** POST /v1/account/prefs — 仅发送传入的字段，返回服务端保存后的偏好 */
    fun savePrefs(autoAcceptFriends: Boolean? = null, sessionInactiveDays: Int? = null): Prefs? {
        val t = token() ?: return null
        val body = JSONObject()
        // Only non-null arguments are sent, so calling with both null posts an empty object.
        autoAcceptFriends?.let { body.put("autoAcceptFriends", it) }
        sessionInactiveDays?.let { body.put("sessionInactiveDays", it) }
        val res = runCatching { api.request("POST", "/v1/account/prefs", body.toString(), t) }.getOrNull()
            ?: return null
        if (!res.ok) return null
        val o = runCatching { JSONObject(res.body) }.getOrNull() ?: return null
        // The result reflects the server's saved state, not the arguments passed in.
        return Prefs(o.optBoolean("autoAcceptFriends"), o.optInt("sessionInactiveDays", 180))
    }

    /**
     * POST /v1/account/prefs with only autoAcceptFriends. The raw call is returned so the caller
     * can tell an expired login (401) from other failures; null without a session or on a
     * transport error.
     */
    fun setAutoAccept(enabled: Boolean): JsonCall? =
        authed("POST", "/v1/account/prefs", JSONObject().put("autoAcceptFriends", enabled))

    // ---- 拉黑列表 ----

    data class BlockedPeer(
        val jid: String,
        val displayName: String,
        val publicId: String,
        val avatar: String,
        val suspended: Boolean
    )

    /** GET /v1/blocks */
    fun blockedPeers(): List<BlockedPeer>? {
        val t = token() ?: return null
        val res = runCatching { api.request("GET", "/v1/blocks", null, t) }.getOrNull() ?: return null
        if (!res.ok) return null
        // A body that is not JSON or has no "blocked" array yields an empty list, while transport
        // or status failures yield null.
        val arr = runCatching { JSONObject(res.body).optJSONArray("blocked") }.getOrNull()
            ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                BlockedPeer(
                    jid = it.optString("jid"),
                    displayName = it.optString("displayName"),
                    publicId = it.optString("publicId"),
                    avatar = it.optString("avatar"),
                    suspended = it.optBoolean("suspended")
                )
            }
        }
    }

    /** DELETE /v1/blocks — 解除拉黑 */
    fun unblockPeer(peer: String, actorName: String, targetName: String): Boolean {
        val t = token() ?: return false
        // Unblocking sends its data as a JSON body on a DELETE request.
        val body = JSONObject()
            .put("peer", peer).put("actorName", actorName).put("targetName", targetName)
            .toString()
        val res = runCatching { api.request("DELETE", "/v1/blocks", body, t) }.getOrNull() ?: return false
        return res.ok
    }

    // ---- 两步验证 2FA ----

    data class TwoFaStatus(val enabled: Boolean, val backupRemaining: Int)

    /** GET /v1/auth/2fa */
    fun twoFaStatus(): TwoFaStatus? {
        /**
         * Missing fields read as disabled with 0 backup codes.
         */
        val res = authed("GET", "/v1/auth/2fa") ?: return null
        if (!res.ok) return null
        return TwoFaStatus(
            enabled = res.json.optBoolean("enabled"),
            backupRemaining = res.json.optInt("backupRemaining")
        )
    }

    /** GET /v1/open/token — 开放平台 API 令牌 */
    fun openApiToken(): JsonCall? =
        authed("GET", "/v1/open/token", JSONObject())

    /** 发送验证码 — 返回原始 (status, json)，调用方按 status 分支到邮箱校验页 */
    fun sendEmailOtp(email: String, purpose: String): JsonCall? {
        val body = JSONObject().put("email", email).put("purpose", purpose)
        // Sent without a token, so it works before login. Any status returns a JsonCall; null
        // means only a thrown request.
        val res = runCatching { api.request("POST", "/v1/auth/otp", body.toString()) }
            .getOrNull() ?: return null
        val json = runCatching { JSONObject(res.body) }.getOrElse { JSONObject() }
        return JsonCall(res.status, json)
    }

    /** 带账号令牌的 2FA POST 调用；调用方从 status 区分语义、从 json 取载荷 */
    fun twoFaCall(path: String, body: JSONObject): JsonCall? = authed("POST", path, body)

    /** 带账号令牌调用，响应体解析为 JSON（解析失败时为空对象） */
    private fun authed(method: String, path: String, body: JSONObject? = null): JsonCall? {
        // Shared helper for the JsonCall methods. It returns null only without a login or when the
        // request throws, and turns a non-JSON body into an empty object so callers' opt* reads
        // fall back to defaults.
        val t = token() ?: return null
        val res = runCatching { api.request(method, path, body?.toString(), t) }.getOrNull() ?: return null
        val json = runCatching { JSONObject(res.body) }.getOrElse { JSONObject() }
        return JsonCall(res.status, json)
    }

    /** 对外暴露的原始响应(2FA/OTP 流程需要按 status 分支) */
    data class JsonCall(val status: Int, val json: JSONObject) {
        /**
         * Any 2xx status counts as success.
         */
        val ok: Boolean get() = status in 200..299

        /** 服务端中文文案优先,其次 error 码映射,最后 fallback */
        fun message(fallback: String): String {
            // A non-blank server message wins. Otherwise a known error code is mapped; for
            // example, {"error":"expired"} with no message yields the expired-code text, and an
            // unknown code yields the fallback.
            val msg = json.optString("message")
            if (msg.isNotBlank()) return msg
            return when (json.optString("error")) {
                "bad-otp" -> "验证码不正确"
                "expired" -> "验证码已过期，请重新获取"
                "too-many" -> "验证码错误次数过多，请重新获取"
                "totp-required" -> "请输入动态验证码或备份码"
                "bad-totp" -> "动态验证码不正确"
                "bad-backup" -> "备份码不正确或已使用"
                "already-enabled" -> "两步验证已开启"
                "not-enabled" -> "尚未开启两步验证"
                "setup-expired" -> "绑定已过期，请重新开启"
                "unauthorized" -> "登录已失效，请重新登录"
                else -> fallback
            }
        }
    }

    // ---- 反馈 POST /v1/feedback ----

    /** 用户留言反馈。
     *  返回值即界面直接提示的中文文案：null=成功，否则错误原因 */
    fun feedback(text: String): String? {
        val t = token() ?: return "留言没有发出，请稍后重试"
        val body = JSONObject().put("text", text).toString()
        val res = runCatching { api.request("POST", "/v1/feedback", body, t) }.getOrNull()
            ?: return "留言没有发出，请稍后重试"
        // Any status of 300 or above counts as failure here. The server's message is used when the
        // body is JSON and carries a non-blank one.
        if (res.status >= 300) {
            val reason = runCatching { JSONObject(res.body).optString("message") }.getOrNull()
            return reason?.takeIf { it.isNotBlank() } ?: "留言没有发出，请稍后重试"
        }
        return null
    }

    // ---- 注销流程（邮箱 OTP 二次验证）----

    /** 对自己邮箱发送注销验证码（POST /v1/auth/otp，purpose=delete-account）。
     *  返回 (成功, 服务端回传的 devCode 或 null) / (失败, 中文错误) */
    fun sendDeleteOtp(): Pair<Boolean, String?> {
        // The address comes from the profile, or from the session when the profile has none. The
        // request carries no token.
        val email = _profile.value.email.ifBlank { store.session?.email.orEmpty() }
        val body = JSONObject().put("email", email).put("purpose", "delete-account").toString()
        val res = runCatching { api.request("POST", "/v1/auth/otp", body) }.getOrNull()
            ?: return false to "验证码没有发出"
        val data = runCatching { JSONObject(res.body) }.getOrElse { JSONObject() }
        // Failure starts at status 400, so lower statuses count as sent.
        if (res.status >= 400) return false to data.optString("message").ifBlank { "验证码没有发出" }
        val devCode = data.optString("devCode")
        // Success returns (true, null) unless the server sent a non-blank devCode.
        return true to devCode.ifBlank { null }
    }

    /** 凭验证码注销帐号（POST /v1/auth/sensitive）。null=成功，否则错误文案 */
    fun deleteAccount(code: String): String? {
        // Null means deleted. Failure starts at status 400, and the server message is preferred
        // when present.
        val t = token() ?: return "帐号没有注销"
        val body = JSONObject().put("purpose", "delete-account").put("code", code).toString()
        val res = runCatching { api.request("POST", "/v1/auth/sensitive", body, t) }.getOrNull()
            ?: return "帐号没有注销"
        if (res.status >= 400) {
            val reason = runCatching { JSONObject(res.body).optString("message") }.getOrNull()
            return reason?.takeIf { it.isNotBlank() } ?: "帐号没有注销"
        }
        return null
    }

    // ---- 工具 ----

    /** 群聊房间 JID：g + UUID 前 8 位，挂在当前账号域名的 conference 子域下 */
    fun newRoomJid(): String {
        val domain = store.session?.jid?.substringAfter("@", "").orEmpty().ifBlank { "im.localhost" }
        // The first 8 characters of a random UUID are hex digits, so the local part is "g" plus 8
        // hex characters.
        val token = UUID.randomUUID().toString().take(8)
        return "g$token@conference.$domain"
    }

    /** 审核账号 JID，域名取自当前账号 */
    fun guardJid(): String {
        val domain = store.session?.jid?.substringAfter("@", "").orEmpty().ifBlank { "im.localhost" }
        return "guard@$domain"
    }

    companion object {
        /**
         * A null session yields a profile with all empty fields. The avatar is never set here.
         */
        fun fromSession(me: AccountSession?) = AccountProfile(
            id = me?.userId.orEmpty(),
            email = me?.email.orEmpty(),
            displayName = me?.displayName.orEmpty(),
            jid = me?.jid.orEmpty(),
            publicId = me?.publicId.orEmpty()
        )

        /**
         * Applies form-encoding rules with UTF-8, so a space becomes "+" and non-ASCII text
         * becomes percent-escaped bytes.
         */
        private fun enc(s: String): String = URLEncoder.encode(s, StandardCharsets.UTF_8.name())
    }

    // 对外可观察状态：UI 直接订阅
    private val _profile = MutableStateFlow(fromSession(store.session))
    /**
     * Starts from the session present at construction. It changes only through refreshMe,
     * saveProfile, uploadAvatar and resetFromSession.
     */
    val profile: StateFlow<AccountProfile> = _profile.asStateFlow()
    /**
     * Null until the first successful refreshVip. It is cleared only by resetFromSession.
     */
    private val _vip = MutableStateFlow<VipMe?>(null)
    val vip: StateFlow<VipMe?> = _vip.asStateFlow()
    /**
     * Replaced by listPaidFiles and refreshStorage on success, and emptied by resetFromSession.
     */
    private val _storage = MutableStateFlow(StoragePool())
    val storage: StateFlow<StoragePool> = _storage.asStateFlow()

    /** 按当前会话重置资料，并清空 VIP 与存储状态 */
    fun resetFromSession() {
        // No other method clears vip or storage, so values from a previous account stay visible
        // until this runs or a refresh succeeds.
        _profile.value = fromSession(store.session)
        _vip.value = null
        _storage.value = StoragePool()
    }
}
