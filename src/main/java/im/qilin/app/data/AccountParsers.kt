/*
 * Turns JSON response bodies from the account-center endpoints into app model objects, and formats
 * those values into display strings for the profile, VIP, storage, friend-search, group-creation
 * and login-device screens. Each parser wraps the JSON constructor in runCatching. On malformed
 * input it returns a default object, an empty list, null or a fallback string instead of throwing.
 * The object keeps no mutable state. The time helpers read the system clock and zone only when no
 * now or zone argument is passed, which lets callers pin them for repeatable output. Several
 * formatters build on each other: deviceActivityLine uses deviceWhen, deviceApp uses deviceTone,
 * and vipBenefit uses formatQuota.
 */
package im.qilin.app.data

import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 账号中心相关接口响应的解析与人类可读格式化。
 *
 * 解析失败时返回空串、空列表或默认值，不抛异常。
 */

internal object AccountParsers {

    // ------------------------------------------------------------------
    // 个人资料：在 base 上覆盖服务端返回的字段。
    // ------------------------------------------------------------------

    fun parseMe(body: String, base: AccountProfile): AccountProfile {
        // A body that is not a JSON object returns base unchanged. The id is read through
        // opt().toString() so numeric ids work too, and a JSON null stringifies to "null", which
        // is why that text is rejected along with blanks.
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return base
        // displayName and jid fall back to base when the server sends them blank. email, bio,
        // avatar and birthday accept a blank server value as the new value.
        return base.copy(
            id = o.opt("id")?.toString()?.takeIf { it.isNotBlank() && it != "null" } ?: base.id,
            email = o.optStringOr("email", base.email),
            profileIncomplete = o.optBoolean("profileIncomplete", base.profileIncomplete),
            displayName = o.optStringOr("displayName", base.displayName).ifBlank { base.displayName },
            jid = o.optStringOr("jid", base.jid).ifBlank { base.jid },
            publicId = o.optStringOr("publicId", ""),
            bio = o.optStringOr("bio", base.bio),
            avatar = o.optStringOr("avatar", base.avatar),
            birthday = o.optStringOr("birthday", base.birthday),
        )
    }

    /**
     * Only an absent key or a JSON null gives the fallback. Any present value, including an empty
     * string, wins over it.
     */
    private fun JSONObject.optStringOr(key: String, fallback: String): String =
        if (has(key) && !isNull(key)) optString(key) else fallback

    // ------------------------------------------------------------------
    // VIP 状态
    // ------------------------------------------------------------------

    fun parseVip(body: String): VipMe {
        // Unparseable bodies give a default VipMe. A blank planKey becomes "free" and a blank
        // vpnTier becomes "public". isNull is also true for a missing key, so both cases leave
        // currentPeriodEnd as an empty string.
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return VipMe()
        return VipMe(
            planKey = o.optString("planKey").ifBlank { "free" },
            title = o.optString("title"),
            status = o.optString("status"),
            currentPeriodEnd = if (o.isNull("currentPeriodEnd")) "" else o.optString("currentPeriodEnd"),
            vip = o.optBoolean("vip"),
            vpnTier = o.optString("vpnTier").ifBlank { "public" },
        )
    }

    // ------------------------------------------------------------------
    // 代理节点列表
    // ------------------------------------------------------------------

    fun parseProxyNodes(body: String): List<ProxyNode> {
        // A missing or non-array "nodes" field yields an empty list, the same as a bad body.
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return emptyList()
        val arr = o.optJSONArray("nodes") ?: return emptyList()
        val out = ArrayList<ProxyNode>()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped. Entries without a url are skipped too, so every
            // returned node has a usable url, and a blank name gets the generic node label.
            val n = arr.optJSONObject(i) ?: continue
            val url = n.optString("url")
            if (url.isBlank()) continue
            out += ProxyNode(
                id = n.optString("id"),
                name = n.optString("name").ifBlank { "节点" },
                type = n.optString("type"),
                url = url,
            )
        }
        return out
    }

    // ------------------------------------------------------------------
    // VIP 会员存储池
    // ------------------------------------------------------------------

    /**
     * paidActive 为假且 pool 不是 'paid' → 空。
     * 否则 quota=用户额度；used 取 max(服务端返回, paid 池 full+hls 对象字节合计)，
     * 钳到 quota。解析失败 → 空。
     */
    fun parseStorage(body: String): StoragePool {
        // Worked example: quota 1000, used 300, paid full/hls sizes summing to 450 gives used 450.
        // A sum of 1200 is clamped to 1000. With quota 0 there is no cap, so used stays at 1200.
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return StoragePool()
        // Either signal alone marks the pool active: a true paidActive flag, or pool equal to
        // "paid".
        val paidActive = o.optBoolean("paidActive") || o.optString("pool") == "paid"
        if (!paidActive) return StoragePool()
        // Negative quota and used values from the server are clamped to zero before any
        // comparison.
        val quota = o.optLong("quota", 0L).coerceAtLeast(0)
        var used = o.optLong("used", 0L).coerceAtLeast(0)
        // paid 池里 full / hls 对象的字节合计
        val arr = o.optJSONArray("objects")
        var sum = 0L
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // Only objects in the paid pool count. A missing role is treated as "full", and
                // any role other than full or hls is ignored.
                if (obj.optString("pool") != "paid") continue
                val role = obj.optString("role").ifBlank { "full" }
                if (role != "full" && role != "hls") continue
                // A missing size adds 0.
                sum += obj.optLong("size", 0L)
            }
        }
        val cap = if (quota > 0) quota else Long.MAX_VALUE // 0 额度=不限上限
        used = minOf(cap, maxOf(used, sum))
        return StoragePool(paidActive = true, quota = quota, used = used)
    }

    // ------------------------------------------------------------------
    // 添加好友目录搜索命中
    // ------------------------------------------------------------------

    fun parseDirectory(body: String): List<DirectoryHit> {
        // runCatching covers both the parse and the array lookup, so a bad body or a missing
        // "users" array gives an empty list.
        val arr = runCatching { JSONObject(body).optJSONArray("users") }.getOrNull() ?: return emptyList()
        val out = ArrayList<DirectoryHit>(arr.length())
        for (i in 0 until arr.length()) {
            val u = arr.optJSONObject(i) ?: continue
            val jid = u.optString("jid")
            // Hits without a jid are dropped. A blank displayName falls back to the text before
            // the first "@", or to the whole jid if it has no "@".
            if (jid.isBlank()) continue
            out += DirectoryHit(
                jid = jid,
                displayName = u.optString("displayName").ifBlank { jid.substringBefore("@") },
                id = u.opt("id")?.toString().orEmpty(),
                email = u.optString("email"),
                publicId = u.optString("publicId"),
                friend = u.optBoolean("friend"),
                planKey = u.optString("planKey"),
            )
        }
        return out
    }

    /** 目录命中副标题：优先 @自定义ID，其次麒麟号，再次邮箱。 */
    fun hitSubtitle(hit: DirectoryHit): String = when {
        // If publicId, id and email are all blank, the subtitle is an empty string.
        hit.publicId.isNotBlank() -> "@${hit.publicId}"
        hit.id.isNotBlank() -> "麒麟号 ${hit.id}"
        else -> hit.email
    }

    // ------------------------------------------------------------------
    // 添加好友结果
    // ------------------------------------------------------------------

    fun parseFriendAdd(status: Int, body: String): FriendAddResult {
        // An unparseable body is replaced by an empty object, so the HTTP status alone still
        // chooses the branch.
        val o = runCatching { JSONObject(body) }.getOrNull() ?: JSONObject()
        // Any status of 400 or above is a failure. An unknown or missing error code maps to the
        // "email not found" message, and only "already" sets the already flag.
        if (status >= 400) {
            return when (o.optString("error")) {
                "already" -> FriendAddResult.Failure("你们已经是好友", already = true)
                "self" -> FriendAddResult.Failure("不能添加自己")
                else -> FriendAddResult.Failure("没有找到这个邮箱")
            }
        }
        // A missing peer object gives an empty jid and name rather than failing.
        val peer = o.optJSONObject("peer") ?: JSONObject()
        val jid = peer.optString("jid")
        val name = peer.optString("displayName")
        // Only status "accepted" yields Accepted. Anything else, including a missing status, is
        // treated as a pending request.
        return if (o.optString("status") == "accepted") {
            FriendAddResult.Accepted(jid, name)
        } else {
            FriendAddResult.Pending(jid, name)
        }
    }

    // ------------------------------------------------------------------
    // 建群/建频道
    // ------------------------------------------------------------------

    /**
     * 成功时取 {id}；失败时取 message/error 作为文案（为空或为 "db" 时用 fallback），
     * error 为 "taken"/"bad-handle" 或文案含「自定义 ID」时视为字段错误。
     */
    fun parseCreated(
        status: Int,
        body: String,
        kind: String,
        title: String,
        isPublic: Boolean,
        fallback: String,
    ): CreateResult {
        // An unparseable body becomes an empty object, so error responses with non-JSON bodies
        // still produce a Failure built from the fallback text.
        val o = runCatching { JSONObject(body) }.getOrNull() ?: JSONObject()
        if (status >= 400) {
            // The message field is preferred over the error code. A blank result or the code "db"
            // is replaced by fallback. For example, {"error":"taken"} with no message gives the
            // message "taken" and fieldError true.
            val message = o.optString("message").ifBlank { o.optString("error") }
                .let { if (it.isBlank() || it == "db") fallback else it }
            val code = o.optString("error")
            // 自定义 ID 冲突/格式错误
            val fieldError = code == "taken" || code == "bad-handle" ||
                message.contains("自定义 ID")
            return CreateResult.Failure(message, fieldError)
        }
        val id = o.optString("id")
        // Only kind "channel" produces channel subtitles. Every other kind is labelled as a group,
        // for example a non-public "group" gives "群聊".
        val subtitle = when {
            kind == "channel" && isPublic -> "公开频道"
            kind == "channel" -> "私有频道"
            isPublic -> "公开群"
            else -> "群聊"
        }
        return CreateResult.Ok(
            DialogDto(id = id, title = title, kind = kind, last = subtitle, isPublic = isPublic)
        )
    }

    // ------------------------------------------------------------------
    // 我的登录端列表
    // ------------------------------------------------------------------

    fun parseSessions(body: String): List<DeviceSession> {
        // Entries are kept even when sid or the other fields are blank; only non-object entries
        // are skipped.
        val arr = runCatching { JSONObject(body).optJSONArray("sessions") }.getOrNull() ?: return emptyList()
        val out = ArrayList<DeviceSession>(arr.length())
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            out += DeviceSession(
                sid = s.optString("sid"),
                label = s.optString("label"),
                createdAt = s.optString("createdAt"),
                lastSeenAt = s.optString("lastSeenAt"),
                ip = s.optString("ip"),
                current = s.optBoolean("current"),
            )
        }
        return out
    }

    /** label → 品牌色调（android / ios / chrome / safari / firefox / edge / desktop / web）。 */
    fun deviceTone(label: String): String {
        // The label is lowercased and the first matching substring wins, so order matters. A label
        // containing both "android" and "chrome" resolves to android. One containing both "chrome"
        // and "edg" resolves to chrome because that check comes first.
        val l = label.lowercase()
        return when {
            "android" in l -> "android"
            "iphone" in l || "ipad" in l || "ios" in l -> "ios"
            "chrome" in l || "chromium" in l -> "chrome"
            "safari" in l -> "safari"
            "firefox" in l -> "firefox"
            "edg" in l -> "edge"
            "mac" in l || "windows" in l || "linux" in l || "desktop" in l -> "desktop"
            else -> "web"
        }
    }

    /** label → 客户端名（麒麟 IM Android / 麒麟 IM 网页）。 */
    fun deviceApp(label: String): String = when (deviceTone(label)) {
        "android" -> "麒麟 IM Android"
        else -> "麒麟 IM 网页"
    }

    /**
     * 登录端副标题：「IP · 相对时间」；没有相对时间时只显示 IP。
     */
    fun deviceActivityLine(row: DeviceSession, nowMs: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
        // A blank IP is replaced with the unknown-location text. The result looks like "<ip> · 今天
        // 09:05", or just the IP part when deviceWhen returns an empty string.
        val ip = row.ip.trim().ifBlank { "未知位置" }
        val seen = deviceWhen(row, nowMs, zone)
        return if (seen.isNotBlank()) "$ip · $seen" else ip
    }

    /** 相对时间：在线 / 今天 HH:MM / 昨天 HH:MM / M月D日 HH:MM。 */
    fun deviceWhen(row: DeviceSession, nowMs: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
        // lastSeenAt is used when present, otherwise createdAt. Both must be ISO-8601 instants for
        // Instant.parse to succeed.
        val raw = row.lastSeenAt.ifBlank { row.createdAt }
        val instant = runCatching { Instant.parse(raw) }.getOrNull()
        // The current session always shows as online, even when its timestamp is missing or
        // unparseable.
        if (row.current) return "在线"
        if (instant == null) return ""
        // Activity within the last 3 minutes (180000 ms) counts as online. A timestamp in the
        // future gives a negative difference and also counts as online. For example, 2 minutes ago
        // shows online, while 5 minutes ago falls through to the date forms.
        if (nowMs - instant.toEpochMilli() < 3 * 60_000L) return "在线"
        val d = instant.atZone(zone)
        // "Today" is computed in the same zone as the timestamp, so day boundaries follow the
        // given zone rather than UTC.
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val hm = "%02d:%02d".format(Locale.US, d.hour, d.minute)
        // Matching is by local calendar date. Anything older than yesterday shows month and day
        // with no year.
        return when (d.toLocalDate()) {
            today -> "今天 $hm"
            today.minusDays(1) -> "昨天 $hm"
            else -> "${d.monthValue}月${d.dayOfMonth}日 $hm"
        }
    }

    // ------------------------------------------------------------------
    // 自定义 ID / 生日 / VIP 标签
    // ------------------------------------------------------------------

    const val HANDLE_HINT = "自定义 ID 需要 3 到 32 位，由英文字母、数字、.、_、- 组成，并且至少有一个字母"
    /**
     * The lookahead requires at least one ASCII letter somewhere. The body then allows 3 to 32
     * characters from letters, digits, dot, underscore and hyphen. So "123" fails and "a.1"
     * passes.
     */
    private val HANDLE_RE = Regex("^(?=.*[A-Za-z])[A-Za-z0-9._-]{3,32}$")

    /**
     * Input is trimmed before matching, so surrounding spaces do not make a handle invalid.
     */
    fun isHandleValid(raw: String): Boolean = HANDLE_RE.matches(raw.trim())

    /** 只保留英文字母、数字、.、_、-，最多 32 位。 */
    fun sanitizeHandle(raw: String): String =
        raw.filter { (it.isLetterOrDigit() && it.code < 0x80) || it in ".-_" }.take(32)

    /** yyyy-MM-dd → yyyy年M月d日；不匹配时返回空串。 */
    fun birthdayYmd(iso: String): String {
        // The input must be exactly four, two and two digits joined by hyphens after trimming.
        // toInt drops leading zeros, so a month of "02" prints as 2.
        val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$").find(iso.trim()) ?: return ""
        val (y, mo, d) = m.destructured
        return "${y.toInt()}年${mo.toInt()}月${d.toInt()}日"
    }

    /** 「标题 · yyyy年M月d日到期」—— 标题为空时用 VIP 等级中文名。 */
    fun vipHeroLabel(me: VipMe, zone: ZoneId = ZoneId.systemDefault()): String {
        // A blank title is replaced by the plan-level name. Unknown plan keys show as "VIP".
        val title = me.title.ifBlank {
            when (me.planKey) {
                "diamond" -> "钻石"
                "platinum" -> "白金"
                else -> "VIP"
            }
        }
        // An empty or unparseable currentPeriodEnd makes expiry null instead of throwing.
        val expiry = runCatching {
            val d = Instant.parse(me.currentPeriodEnd).atZone(zone).toLocalDate()
            "${d.year}年${d.monthValue}月${d.dayOfMonth}日到期"
        }.getOrNull()
        return "$title · ${expiry ?: ""}"
    }

    // ==================================================================
    // 充值会员页解析 —— 解析失败降级空列表 / 空结果。
    // ==================================================================

    /** 套餐列表；allowedMonths 为空时用 1/3/6/12 个月。 */
    fun parseVipPlans(body: String): List<VipPlan> {
        val arr = runCatching { JSONObject(body).optJSONArray("plans") }.getOrNull() ?: return emptyList()
        val out = ArrayList<VipPlan>(arr.length())
        for (i in 0 until arr.length()) {
            // The default months list applies when allowedMonths is missing or holds no positive
            // numbers, because intList drops zeros and negatives.
            val p = arr.optJSONObject(i) ?: continue
            out += VipPlan(
                planKey = p.optString("planKey"),
                title = p.optString("title"),
                priceUsdCentsPerMonth = p.optInt("priceUsdCentsPerMonth"),
                allowedMonths = intList(p.optJSONArray("allowedMonths")).ifEmpty { listOf(1, 3, 6, 12) },
                quotaBytes = p.optLong("quotaBytes"),
                strangerDaily = p.optInt("strangerDaily"),
                canCreateGameGroup = p.optBoolean("canCreateGameGroup"),
                vpnTier = p.optString("vpnTier"),
            )
        }
        return out
    }

    /** 充值记录。 */
    fun parseVipOrders(body: String): List<VipOrder> {
        val arr = runCatching { JSONObject(body).optJSONArray("orders") }.getOrNull() ?: return emptyList()
        val out = ArrayList<VipOrder>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out += VipOrder(
                id = o.optString("id"),
                planKey = o.optString("planKey"),
                months = o.optInt("months"),
                amountUsdCents = o.optInt("amountUsdCents"),
                payCurrency = o.optString("payCurrency"),
                payAmount = o.optString("payAmount"),
                status = o.optString("status"),
                createdAt = o.optString("createdAt"),
            )
        }
        return out
    }

    /** parseCheckout —— 下单返回（含 mock 标识）；没有 orderId 时为 null。 */
    fun parseCheckout(body: String): VipCheckout? {
        // A bad body or a blank orderId returns null, so a non-null result always carries an order
        // id. A blank status defaults to "pending".
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val orderId = o.optString("orderId")
        if (orderId.isBlank()) return null
        return VipCheckout(
            orderId = orderId,
            planKey = o.optString("planKey"),
            months = o.optInt("months"),
            amountUsdCents = o.optInt("amountUsdCents"),
            payCurrency = o.optString("payCurrency"),
            payAmount = o.optString("payAmount"),
            payAddress = o.optString("payAddress"),
            payExtra = o.optString("payExtra"),
            invoiceUrl = o.optString("invoiceUrl"),
            expireAt = o.optString("expireAt"),
            status = o.optString("status").ifBlank { "pending" },
            providerStatus = o.optString("providerStatus"),
            mock = o.optBoolean("mock"),
        )
    }

    /** parseVipRefresh —— 订单状态刷新返回。 */
    fun parseVipRefresh(body: String): VipOrderRefresh {
        // An unparseable body returns a refresh whose status is the empty string.
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return VipOrderRefresh("")
        return VipOrderRefresh(
            status = o.optString("status"),
            providerStatus = o.optString("providerStatus"),
            payAmount = o.optString("payAmount"),
            payAddress = o.optString("payAddress"),
            payExtra = o.optString("payExtra"),
            expireAt = o.optString("expireAt"),
            actuallyPaid = o.optString("actuallyPaid"),
        )
    }

    /** vipError —— billing 错误码 → 界面文案；优先使用服务端 message。 */
    fun vipError(body: String, fallback: String): String {
        // A non-blank server message always wins. An unparseable body or an unknown error code
        // returns fallback.
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return fallback
        val msg = o.optString("message")
        if (msg.isNotBlank()) return msg
        return when (o.optString("error")) {
            "bad-plan" -> "套餐不可用"
            "bad-months" -> "月数不可用"
            "bad-amount" -> "金额无效"
            "invoice-failed" -> "支付单创建失败"
            "forbidden" -> "当前不能模拟到账"
            "not-found" -> "订单不存在"
            "unauthorized" -> "请先登录"
            else -> fallback
        }
    }

    /** 美分 → $x.xx（负数按 0）。 */
    fun formatUsd(cents: Int): String = "$" + "%.2f".format(java.util.Locale.US, (cents.coerceAtLeast(0)) / 100.0)

    /** 套餐署名额度：69.7×1024³ → 70GB；1 TB = 1024 GB 按整 TB 显示；兜底 MB。 */
    fun formatQuota(bytes: Long): String {
        // Units are binary. For example, 69.7 GiB rounds to "70GB", 1536 GiB becomes 1.5 TiB and
        // rounds to "2TB", and 0.5 GiB shows as "512MB". A value just under 1024 GiB can round up
        // to "1024GB".
        val gb = bytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
        return if (gb >= 1024) "${Math.round(gb / 1024)}TB"
        else if (gb >= 1) "${Math.round(gb)}GB"
        else "${maxOf(0, Math.round(bytes.toDouble() / (1024.0 * 1024.0)))}MB"
    }

    /**
     * An unknown key returns fallback, or the key itself when fallback is blank.
     */
    fun vipPlanTitle(planKey: String, fallback: String = ""): String = when (planKey) {
        "diamond" -> "钻石"
        "platinum" -> "白金"
        else -> fallback.ifBlank { planKey }
    }

    /** 套餐卡短卖点：存储额度 / 陌生人沟通次数 / 专属 VPN 节点 / 娱乐群。 */
    fun vipBenefit(plan: VipPlan): String {
        // The VPN text appears only when vpnTier is "vip" and the plan is diamond or platinum. Any
        // other combination adds nothing.
        val vpn = if (plan.vpnTier == "vip") when (plan.planKey) {
            "diamond" -> "300GB专属VPN节点"
            "platinum" -> "100GB专属VPN节点"
            else -> ""
        } else ""
        // Storage and stranger-chat parts are always present. VPN and group parts are appended
        // only when they apply, giving for example "私人存储池 70GB · 与陌生人沟通 20次/日 · 娱乐群".
        val parts = mutableListOf(
            "私人存储池 ${formatQuota(plan.quotaBytes)}",
            "与陌生人沟通 ${plan.strangerDaily}次/日",
        )
        if (vpn.isNotEmpty()) parts += vpn
        if (plan.canCreateGameGroup) parts += "娱乐群"
        return parts.joinToString(" · ")
    }

    /** 充值记录行：成功/待支付/失败/退款/过期 + 支付通道细粒度阶段。 */
    fun vipStatusLabel(status: String): String = when (status) {
        "paid" -> "已支付"
        "confirming", "sending" -> "确认中"
        "partially_paid" -> "部分到账"
        "failed" -> "支付失败"
        "refunded" -> "已退款"
        "expired" -> "已过期"
        "waiting", "pending" -> "待支付"
        else -> status
    }

    /** 支付弹窗币种展示：usdterc20 → USDT-ERC20；btc → BTC；其余转大写。 */
    fun vipCurrencyLabel(currency: String): String = when (currency.lowercase()) {
        "usdterc20" -> "USDT-ERC20"
        "usdttrc20" -> "USDT-TRC20"
        "btc" -> "BTC"
        "eth" -> "ETH"
        else -> currency.uppercase()
    }

    /** 网络提示：错网不可追回，按币种给出与收款地址对应的网络名。 */
    fun vipNetworkHint(currency: String): String = when (currency.lowercase()) {
        "usdterc20" -> "请使用 Ethereum (ERC20) 网络转账，转错网络无法找回"
        "usdttrc20" -> "请使用 Tron (TRC20) 网络转账，转错网络无法找回"
        "btc" -> "请使用 Bitcoin 网络转账，转错网络无法找回"
        "eth" -> "请使用 Ethereum 网络转账，转错网络无法找回"
        else -> "请按所示币种和网络转账，转错网络无法找回"
    }

    /** 等待区标题：等待支付 / 链上确认中（partially_paid 显示待补足）。 */
    fun vipPayStatusLine(status: String, providerStatus: String = ""): String = when (status) {
        "expired" -> "订单已过期"
        "failed" -> "支付失败"
        "refunded" -> "已退款"
        "partially_paid" -> "部分到账，请补足应付数量"
        else -> if (providerStatus == "confirming" || providerStatus == "sending") "链上确认中" else "等待支付"
    }

    /** 手动查看支付状态的轻提示文案。 */
    fun vipPayRefreshToast(status: String, providerStatus: String = ""): String = when (status) {
        "paid" -> "支付已确认"
        "expired" -> "订单已过期"
        "failed" -> "支付失败"
        "refunded" -> "已退款"
        "partially_paid" -> "部分到账"
        else -> if (providerStatus == "confirming" || providerStatus == "sending") "确认中" else "尚未到账"
    }

    /** 支付窗口倒计时 00 : 01 : 42（小时 : 分 : 秒）。 */
    fun vipCountdown(expireAt: String, nowMs: Long = System.currentTimeMillis()): String {
        // An unparseable or empty expireAt shows all zeros rather than throwing.
        val end = runCatching { Instant.parse(expireAt).toEpochMilli() }.getOrNull() ?: return "00 : 00 : 00"
        // The remaining time is truncated to whole seconds and clamped at zero once expired. For
        // example, 102 s gives "00 : 01 : 42". Hours are not wrapped at 24, so 90000 s gives "25 :
        // 00 : 00".
        val remain = ((end - nowMs) / 1000).coerceAtLeast(0)
        val h = remain / 3600
        val m = (remain % 3600) / 60
        val s = remain % 60
        return "%02d : %02d : %02d".format(Locale.US, h, m, s)
    }

    /** 我的充值记录行时间：yyyy/M/d HH:mm:ss。 */
    fun vipOrderWhen(iso: String, zone: ZoneId = ZoneId.systemDefault()): String {
        // An unparseable timestamp gives an empty string. Month and day are not zero-padded, but
        // the time parts are.
        val d = runCatching { Instant.parse(iso).atZone(zone) }.getOrNull() ?: return ""
        return "%d/%d/%d %02d:%02d:%02d".format(Locale.US, d.year, d.monthValue, d.dayOfMonth, d.hour, d.minute, d.second)
    }

    private fun intList(arr: JSONArray?): List<Int> {
        if (arr == null) return emptyList()
        val out = ArrayList<Int>(arr.length())
        for (i in 0 until arr.length()) {
            // optInt returns 0 for non-numeric entries, so those drop out together with zeros and
            // negatives.
            val v = arr.optInt(i)
            if (v > 0) out += v
        }
        return out
    }

    /** “剩余xxGB / xxMB / xxKB”。 */
    fun storageRemain(bytes: Long): String {
        // Negative input is clamped to zero. Thresholds are binary: 1.5 MiB gives "剩余1.5MB", 1536
        // bytes rounds to "剩余2KB", and anything under 1024 bytes shows "剩余0KB".
        val b = bytes.coerceAtLeast(0)
        val d = b.toDouble()
        return when {
            d >= 1024.0 * 1024.0 * 1024.0 -> "剩余" + "%.1f".format(Locale.US, d / (1024.0 * 1024.0 * 1024.0)) + "GB"
            d >= 1024.0 * 1024.0 -> "剩余" + "%.1f".format(Locale.US, d / (1024.0 * 1024.0)) + "MB"
            b >= 1024 -> "剩余" + maxOf(1, Math.round(d / 1024)) + "KB"
            else -> "剩余0KB"
        }
    }
}
