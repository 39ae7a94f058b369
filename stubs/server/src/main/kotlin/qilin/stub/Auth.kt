// Small working replacement of Qilin's REST server for local runs and tests: auth, 2FA, account, sessions, keys.
package qilin.stub

private const val OTP_TTL = 600_000L
private val purposes = setOf("login", "register", "reset", "delete-account", "2fa-setup", "2fa-disable", "bind-email")
private val handleRule = Regex("^(?=.*[A-Za-z])[A-Za-z0-9._-]{3,32}$")
private val emailRule = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/** Checks and consumes the email code sent for [purpose]. */
fun checkOtp(email: String, purpose: String, code: String) {
    val key = "${email.trim().lowercase()}|$purpose"
    val o = Store.otps[key] ?: fail(400, "bad-otp", "验证码错误")
    if (o.expiresAt < now()) { Store.otps.remove(key); fail(400, "expired", "验证码已过期") }
    if (o.code != code.trim()) {
        if (++o.attempts >= 5) { Store.otps.remove(key); fail(429, "too-many", "尝试次数过多，请重新获取验证码") }
        fail(400, "bad-otp", "验证码错误")
    }
    Store.otps.remove(key)
}

fun checkPasswordRule(pw: String) {
    if (pw.length < 8 || pw.none { it.isLetter() } || pw.none { it.isDigit() }) fail(400, "weak-password", "密码至少 8 位，需含字母和数字")
}

fun checkHandle(h: String, self: Any?) {
    if (h.isEmpty()) return
    if (!handleRule.matches(h)) fail(400, "bad-handle", "公开 ID 需 3–32 位字母、数字、._-，且含字母")
    if (Store.handleTaken(h, self)) fail(409, "taken", "该 ID 已被占用")
}

fun meJson(u: User) = obj("id" to u.id, "email" to u.email, "displayName" to u.displayName, "jid" to u.jid, "publicId" to u.publicId,
    "avatar" to u.avatar, "profileIncomplete" to u.profileIncomplete, "bio" to u.bio, "birthday" to u.birthday)

private fun sessionsJson(c: Call, u: User) = Store.sessions.values.filter { it.userId == u.id }.let { all ->
    val off = c.qi("offset", 0); val lim = c.qi("limit", 100)
    obj("sessions" to arr(all.drop(off).take(lim).map { it.json(it.sid == c.session?.sid) }), "hasMore" to (all.size > off + lim))
}

private fun backupFor(u: User): org.json.JSONObject {
    val codes = Crypto.backupCodes()
    u.backupHashes.clear(); codes.forEach { u.backupHashes += Crypto.sha256(it) }
    return obj("backupCodes" to arr(codes))
}

private fun newSecret(u: User): org.json.JSONObject {
    val secret = Crypto.base32(Crypto.bytes(20))
    u.pendingSecret = secret; u.pendingAt = now()
    val label = java.net.URLEncoder.encode("Qilin:${u.email}", Charsets.UTF_8).replace("+", "%20")
    return obj("secret" to secret, "otpauthUrl" to "otpauth://totp/$label?secret=$secret&issuer=Qilin&algorithm=SHA1&digits=6&period=30")
}

private fun confirmSecret(u: User, code: String): org.json.JSONObject {
    val pending = u.pendingSecret
    if (pending == null || u.pendingAt + OTP_TTL < now()) fail(400, "setup-expired", "设置已过期，请重新开始")
    if (!Crypto.checkTotp(pending, code)) fail(400, "bad-totp", "动态码错误")
    u.totpSecret = pending; u.pendingSecret = null
    return backupFor(u)
}

private fun useBackup(u: User, code: String): Boolean = u.backupHashes.remove(Crypto.sha256(code.trim().uppercase()))

/** Removes an account and everything that points at it. */
fun deleteUser(u: User) {
    Store.users.remove(u.id)
    Store.sessions.values.removeIf { it.userId == u.id }
    Store.friends.remove(u.id); Store.friends.values.forEach { it.remove(u.id) }
    Store.blocks.remove(u.id); Store.blocks.values.forEach { it.remove(u.id) }
    Store.requests.values.removeIf { it.from == u.id || it.to == u.id }
    Store.keys.remove(u.id)
    Store.groups.values.forEach { it.members.remove(u.id); it.admins.remove(u.id) }
    Store.channels.values.forEach { it.subscribers.remove(u.id); it.admins.remove(u.id) }
    Xmpp.deleteAccount("u${u.id}")
}

fun authRoutes() {
    route("POST", "/v1/auth/otp") { c ->
        val email = c.s("email").lowercase(); val purpose = c.s("purpose")
        if (!emailRule.matches(email)) fail(400, "bad-email", "邮箱格式不正确")
        if (purpose !in purposes) fail(400, "bad-purpose")
        val user = Store.userByEmail(email)
        if (purpose == "register" && user != null) fail(409, "exists", "该邮箱已注册")
        if (purpose in setOf("login", "reset") && user == null) fail(404, "unknown-email", "该邮箱未注册")
        val code = Crypto.digits(6)
        Store.otps["$email|$purpose"] = Otp(code, now() + OTP_TTL)
        obj("ttlSec" to OTP_TTL / 1000, "devCode" to code)
    }
    route("POST", "/v1/auth/register") { c ->
        val email = c.s("email").lowercase(); val pw = c.body.optString("password")
        if (Store.userByEmail(email) != null) fail(409, "exists", "该邮箱已注册")
        checkPasswordRule(pw)
        checkOtp(email, "register", c.s("code"))
        val u = User(Store.nextId(), email, Crypto.hashPassword(pw), c.s("displayName").ifEmpty { email.substringBefore('@') })
        Xmpp.setAccount("u${u.id}", u.ticket)
        Store.users[u.id] = u
        c.status = 201
        obj("id" to u.id, "jid" to u.jid)
    }
    route("POST", "/v1/auth/reset") { c ->
        val u = Store.userByEmail(c.s("email")) ?: fail(404, "unknown-email", "该邮箱未注册")
        val pw = c.body.optString("password")
        checkPasswordRule(pw)
        checkOtp(u.email, "reset", c.s("code"))
        u.pwHash = Crypto.hashPassword(pw)
        obj("ok" to true)
    }
    route("POST", "/v1/auth/login") { c ->
        val u = Store.userByEmail(c.s("email"))
        if (u == null || !Crypto.checkPassword(c.body.optString("password"), u.pwHash)) fail(401, "bad-credentials", "邮箱或密码错误")
        if (u.suspended) fail(403, "suspended", "帐号已被停用")
        val device = c.s("deviceId")
        val code = c.s("code"); val totp = c.s("totp"); val backup = c.s("backupCode")
        val codeStepDone = u.pendingTotpDevice == device && u.pendingTotpUntil > now() && code.isEmpty()
        if (!codeStepDone) {
            if (code.isNotEmpty()) checkOtp(u.email, "login", code)
            else if (device.isEmpty() || device !in u.trustedDevices) fail(400, "bad-otp", "请输入邮箱验证码")
        }
        if (u.totpSecret != null) {
            when {
                totp.isNotEmpty() -> if (!Crypto.checkTotp(u.totpSecret, totp)) fail(400, "bad-totp", "动态码错误")
                backup.isNotEmpty() -> if (!useBackup(u, backup)) fail(400, "bad-backup", "备用码无效")
                else -> {
                    u.pendingTotpDevice = device; u.pendingTotpUntil = now() + 300_000
                    return@route obj("needTotp" to true, "email" to u.email)
                }
            }
        }
        u.pendingTotpDevice = ""
        if (c.body.optBoolean("trustDevice") && device.isNotEmpty()) u.trustedDevices += device
        val s = Session(Crypto.token(8), Crypto.token(), u.id, device, "", c.ip)
        Store.sessions[s.sid] = s
        Xmpp.setAccount("u${u.id}", u.ticket)
        obj("token" to s.token, "id" to u.id, "email" to u.email, "displayName" to u.displayName, "jid" to u.jid,
            "publicId" to u.publicId, "xmppTicket" to u.ticket, "avatar" to u.avatar)
    }
    route("POST", "/v1/auth/logout") { c -> c.me; Store.sessions.remove(c.session!!.sid); null }
    route("GET", "/v1/auth/me") { c -> meJson(c.me) }
    route("POST", "/v1/auth/sensitive") { c ->
        val u = c.me
        if (c.s("purpose") != "delete-account") fail(400, "bad-purpose")
        checkOtp(u.email, "delete-account", c.s("code"))
        deleteUser(u)
        obj("deleted" to true)
    }

    route("GET", "/v1/auth/2fa") { c -> obj("enabled" to (c.me.totpSecret != null), "backupRemaining" to c.me.backupHashes.size) }
    route("POST", "/v1/auth/2fa/setup") { c ->
        val u = c.me
        if (u.totpSecret != null) fail(409, "already-enabled", "两步验证已开启")
        checkOtp(u.email, "2fa-setup", c.s("code"))
        newSecret(u)
    }
    route("POST", "/v1/auth/2fa/confirm") { c ->
        if (c.me.totpSecret != null) fail(409, "already-enabled", "两步验证已开启")
        confirmSecret(c.me, c.s("code"))
    }
    route("POST", "/v1/auth/2fa/rebind") { c ->
        val u = c.me
        if (u.totpSecret == null) fail(409, "not-enabled", "两步验证未开启")
        if (!Crypto.checkTotp(u.totpSecret, c.s("totp"))) fail(400, "bad-totp", "动态码错误")
        newSecret(u)
    }
    route("POST", "/v1/auth/2fa/rebind/confirm") { c ->
        if (c.me.totpSecret == null) fail(409, "not-enabled", "两步验证未开启")
        confirmSecret(c.me, c.s("code"))
    }
    route("POST", "/v1/auth/2fa/disable") { c ->
        val u = c.me
        if (u.totpSecret == null) fail(409, "not-enabled", "两步验证未开启")
        when {
            c.s("totp").isNotEmpty() -> if (!Crypto.checkTotp(u.totpSecret, c.s("totp"))) fail(400, "bad-totp", "动态码错误")
            c.s("backupCode").isNotEmpty() -> if (!useBackup(u, c.s("backupCode"))) fail(400, "bad-backup", "备用码无效")
            else -> checkOtp(u.email, "2fa-disable", c.s("emailCode"))
        }
        u.totpSecret = null; u.backupHashes.clear()
        obj("enabled" to false)
    }
    route("POST", "/v1/auth/2fa/backup/regenerate") { c ->
        val u = c.me
        if (u.totpSecret == null) fail(409, "not-enabled", "两步验证未开启")
        if (!Crypto.checkTotp(u.totpSecret, c.s("totp"))) fail(400, "bad-totp", "动态码错误")
        backupFor(u)
    }

    route("POST", "/v1/account/profile") { c ->
        val u = c.me; val b = c.body
        if (u.profileIncomplete && b.has("email")) {
            val email = c.s("email").lowercase()
            if (Store.userByEmail(email).let { it != null && it !== u }) fail(409, "exists", "该邮箱已注册")
            checkPasswordRule(b.optString("password"))
            checkOtp(email, "bind-email", c.s("code"))
            u.email = email; u.pwHash = Crypto.hashPassword(b.optString("password")); u.profileIncomplete = false
        }
        if (b.has("publicId")) c.s("publicId").let { if (!it.equals(u.publicId, true)) checkHandle(it, u); u.publicId = it }
        if (b.has("bio")) c.s("bio").let { if (it.length > 70) fail(400, "too-long", "简介最多 70 字"); u.bio = it }
        if (b.has("birthday")) c.s("birthday").let {
            if (it.isNotEmpty() && runCatching { java.time.LocalDate.parse(it) }.isFailure) fail(400, "bad-birthday", "生日格式应为 yyyy-MM-dd")
            u.birthday = it
        }
        if (b.has("displayName")) c.s("displayName").let { if (it.isNotEmpty()) u.displayName = it.take(64) }
        if (b.has("avatar")) u.avatar = c.s("avatar")
        meJson(u)
    }
    route("GET", "/v1/account/prefs") { c -> obj("autoAcceptFriends" to c.me.autoAccept, "sessionInactiveDays" to c.me.inactiveDays) }
    route("POST", "/v1/account/prefs") { c ->
        val u = c.me
        if (c.body.has("autoAcceptFriends")) u.autoAccept = c.body.optBoolean("autoAcceptFriends")
        if (c.body.has("sessionInactiveDays")) u.inactiveDays = c.body.optInt("sessionInactiveDays", 180).coerceIn(1, 3650)
        obj("autoAcceptFriends" to u.autoAccept, "sessionInactiveDays" to u.inactiveDays)
    }
    route("GET", "/v1/profile") { c ->
        c.me
        val u = Store.userByJid(c.q("jid")) ?: fail(404, "not-found", "用户不存在")
        u.brief().put("numId", u.id).put("handle", u.publicId).put("bio", u.bio).put("createdAt", iso(u.createdAt))
    }

    route("GET", "/v1/sessions") { c -> sessionsJson(c, c.me) }
    route("POST", "/v1/sessions/seen") { c ->
        c.me; val s = c.session!!
        c.s("deviceLabel").let { if (it.isNotEmpty()) s.label = it.take(100) }
        s.ip = c.ip
        obj("ok" to true)
    }
    route("POST", "/v1/sessions/terminate-others") { c ->
        val u = c.me
        Store.sessions.values.removeIf { it.userId == u.id && it.sid != c.session!!.sid }
        u.ticket = Crypto.token(16)
        Xmpp.setAccount("u${u.id}", u.ticket)
        sessionsJson(c, u).put("xmppTicket", u.ticket)
    }
    route("DELETE", "/v1/sessions/{sid}") { c ->
        val u = c.me
        val s = Store.sessions[c.p("sid")]?.takeIf { it.userId == u.id } ?: fail(404, "not-found", "会话不存在")
        Store.sessions.remove(s.sid)
        sessionsJson(c, u)
    }
    route("POST", "/v1/devices/push-token") { c ->
        val u = c.me
        if (c.s("token").isEmpty()) fail(400, "bad-token")
        Store.pushTokens[c.s("deviceId").ifEmpty { c.session!!.deviceId }] = obj("userId" to u.id, "token" to c.s("token"), "platform" to c.s("platform"))
        obj("ok" to true)
    }
    route("POST", "/v1/keys") { c ->
        val u = c.me
        if (c.s("deviceId").isEmpty() || c.s("publicKey").isEmpty()) fail(400, "bad-key")
        Store.keys.getOrPut(u.id) { LinkedHashMap() }[c.s("deviceId")] = c.s("publicKey")
        obj("ok" to true)
    }
    route("GET", "/v1/keys") { c ->
        c.me
        val u = Store.userByJid(c.q("jid"))
        obj("keys" to arr(u?.let { Store.keys[it.id] }.orEmpty().map { (d, k) -> obj("deviceId" to d, "publicKey" to k) }))
    }
    route("GET", "/v1/open/token") { c ->
        val t = Store.openTokens.getOrPut(c.me.id) { Crypto.token() }
        obj("token" to t, "userId" to c.me.id)
    }
}
