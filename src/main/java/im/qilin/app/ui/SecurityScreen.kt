/*
 * Runs the security settings as one composable with three pages, switched by a page state, and
 * hoists all page and 2FA state here. Opening a page starts its load on the IO dispatcher:
 * preferences load once per repo, while the blacklist and the 2FA status reload each time their
 * page opens. The 2FA page is a step machine keyed by the view string; the step names are listed
 * in TwoFaPage's when, with "home" as the fallback. Pill handlers and launched helpers receive the
 * states they update. A single back lambda, shared by the top bar and the system handler, unwinds
 * a 2FA step, then the page, then the screen.
 */
package im.qilin.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.MediaCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 安全与隐私 (settings/security). Home: auto-accept of friend requests, the blacklist, two-step
 * verification and clearing the media cache. The blacklist and 2FA are pages inside this screen;
 * back (bar or system) leaves a 2FA step first, then the page, then the screen.
 */
@Composable
fun SecurityScreen(repo: AccountRepository, mediaCache: MediaCache, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val profile = repo.profile.collectAsState()
    // page picks which of the three bodies renders; because it uses remember rather than
    // rememberSaveable, it returns to Home after a configuration change.
    val page = remember { mutableStateOf(SecurityPage.Home) }
    // Home
    val autoAccept = remember { mutableStateOf(false) }
    // prefsLoaded becomes true only when the preferences load returns a value; it is handed to
    // securityHomeSideCard together with autoAccept.
    val prefsLoaded = remember { mutableStateOf(false) }
    val clearing = remember { mutableStateOf(false) }
    val clearPct = remember { mutableIntStateOf(0) }
    // Blacklist
    val peers = remember { mutableStateOf<List<AccountRepository.BlockedPeer>>(emptyList()) }
    val peersLoaded = remember { mutableStateOf(false) }
    val peerMenu = remember { mutableStateOf<AccountRepository.BlockedPeer?>(null) }
    // Two-step verification
    val view = remember { mutableStateOf("home") }
    val statusLoaded = remember { mutableStateOf(false) }
    val enabled = remember { mutableStateOf(false) }
    val backupRemaining = remember { mutableIntStateOf(0) }
    val emailCode = remember { mutableStateOf("") }
    val totpCode = remember { mutableStateOf("") }
    val backupCode = remember { mutableStateOf("") }
    val otpSent = remember { mutableStateOf(false) }
    val secret = remember { mutableStateOf("") }
    val otpauth = remember { mutableStateOf("") }
    val backupCodes = remember { mutableStateOf<List<String>>(emptyList()) }
    val backupAck = remember { mutableStateOf(false) }
    val rebind = remember { mutableStateOf(false) }
    // busy guards every 2FA request: each handler checks it and sets it before launching, and the
    // launched helpers receive it.
    val busy = remember { mutableStateOf(false) }
    // disableVia is "totp" or "email"; it is reset to "totp" each time the disable step opens.
    val disableVia = remember { mutableStateOf("totp") }

    // Keyed on repo, so the preferences load once per repository; a null result leaves the switch
    // off and prefsLoaded false.
    LaunchedEffect(repo) {
        val prefs = withContext(Dispatchers.IO) { loadPrefs(repo) }
        if (prefs != null) {
            autoAccept.value = prefs.autoAcceptFriends
            prefsLoaded.value = true
        }
    }
    // Re-runs on every page change, so opening the blacklist or 2FA page always loads again; Home
    // loads nothing here.
    LaunchedEffect(page.value) {
        when (page.value) {
            SecurityPage.Blacklist -> {
                // A null result is shown as an empty blacklist rather than as an error.
                peers.value = withContext(Dispatchers.IO) { blacklistReloadBlockedPeers(repo) }.orEmpty()
                peersLoaded.value = true
            }
            SecurityPage.TwoFa -> {
                val status = withContext(Dispatchers.IO) { TwoFaScreenStatus(repo) }
                // A null status keeps the earlier enabled and backupRemaining values (false and 0
                // on a first visit), but statusLoaded is still set so the page leaves its loading
                // hint.
                if (status != null) {
                    enabled.value = status.enabled
                    backupRemaining.intValue = status.backupRemaining
                }
                statusLoaded.value = true
            }
            SecurityPage.Home -> Unit
        }
    }
    val leavePage: () -> Unit = { page.value = SecurityPage.Home }
    // The same ten 2FA states are passed in the order twoFaScreenGoHome takes them, matching the
    // onHome call further down.
    val twoFaBack = TwoFaBackAction(
        leavePage, emailCode, totpCode, backupCode, otpSent, secret, otpauth, backupCodes, backupAck, rebind, view,
    )
    val back: () -> Unit = {
        when (page.value) {
            SecurityPage.Home -> onBack()
            SecurityPage.Blacklist -> leavePage()
            SecurityPage.TwoFa -> twoFaBack()
        }
    }
    // The system handler is off on Home, so a system back press there goes to whatever hosts this
    // screen; the top bar's back calls onBack instead.
    BackHandler(enabled = page.value != SecurityPage.Home) { back() }
    val title = when (page.value) {
        SecurityPage.Home -> "安全与隐私"
        SecurityPage.Blacklist -> "黑名单"
        SecurityPage.TwoFa -> "两步验证"
    }
    DeckScaffold(
        topBar = { DeckTopBar(title, leading = back) },
        contentPadding = PaddingValues(12.dp),
    ) {
        when (page.value) {
            SecurityPage.Home -> {
                SideCard(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
                    securityHomeSideCard(scope, repo, context, autoAccept, prefsLoaded, clearing)
                }
                SideCard {
                    with(SecurityHomeSideNavSection(
                        onBlacklist = { page.value = SecurityPage.Blacklist },
                        onTwoFa = { page.value = SecurityPage.TwoFa },
                    )) { Content() }
                }
                SideCard(contentPadding = PaddingValues(16.dp)) {
                    // clearing is shared with the side card above, so both cards see the same
                    // clear-in-progress state.
                    with(SecurityHomeClearMediaSection(scope, mediaCache, context, clearing, clearPct)) { Content() }
                }
                SideCard(contentPadding = PaddingValues(16.dp)) {
                    OpenApiTokenSection(repo)
                }
            }
            SecurityPage.Blacklist -> {
                // peersLoaded is never reset, so a later visit shows the previous list while the
                // reload runs, instead of the loading hint.
                if (!peersLoaded.value) {
                    SecurityHint("加载中…")
                } else if (peers.value.isEmpty()) {
                    SecurityHint("黑名单为空")
                } else {
                    ListCard {
                        with(BlacklistPeerListContent(peers, peerMenu, scope, repo, profile, context)) { Content() }
                    }
                }
            }
            SecurityPage.TwoFa -> {
                // Like peersLoaded, statusLoaded is never reset, so a return visit shows the
                // previous status until the reload finishes.
                if (!statusLoaded.value) {
                    SecurityHint("加载中…")
                } else {
                    SideCard(contentPadding = PaddingValues(16.dp)) {
                        TwoFaPage(
                            view = view,
                            enabled = enabled,
                            backupRemaining = backupRemaining,
                            emailCode = emailCode,
                            totpCode = totpCode,
                            backupCode = backupCode,
                            otpSent = otpSent,
                            secret = secret,
                            otpauth = otpauth,
                            backupCodes = backupCodes,
                            backupAck = backupAck,
                            rebind = rebind,
                            busy = busy,
                            disableVia = disableVia,
                            repo = repo,
                            profileEmail = profile.value.email,
                            onHome = {
                                twoFaScreenGoHome(
                                    emailCode, totpCode, backupCode, otpSent, secret, otpauth, backupCodes, backupAck, rebind, view,
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}

/** One step of the 2FA page, chosen by view. */
@Composable
private fun TwoFaPage(
    view: MutableState<String>,
    enabled: MutableState<Boolean>,
    backupRemaining: androidx.compose.runtime.MutableIntState,
    emailCode: MutableState<String>,
    totpCode: MutableState<String>,
    backupCode: MutableState<String>,
    otpSent: MutableState<Boolean>,
    secret: MutableState<String>,
    otpauth: MutableState<String>,
    backupCodes: MutableState<List<String>>,
    backupAck: MutableState<Boolean>,
    rebind: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    disableVia: MutableState<String>,
    repo: AccountRepository,
    profileEmail: String,
    onHome: () -> Unit,
) {
    // Each step's button launches a helper in this scope and hands it the states it may change,
    // including view, which decides the next step.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val profile = repo.profile.collectAsState()
    val clip = LocalClipboardManager.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        when (view.value) {
            "setup-qr", "rebind-qr" -> {
                Text(
                    "用验证器 App 扫描二维码（或手动输入密钥），再填写它显示的 6 位动态验证码。",
                    color = WebColors.hint, fontSize = 13.sp, lineHeight = 20.sp,
                )
                // The QR code and the secret appear only once setup or rebind has filled otpauth
                // and secret.
                if (otpauth.value.isNotBlank()) {
                    // The bitmap is rebuilt only when otpauth changes, and the save link hands
                    // this same bitmap to TwoFaQrAlbumSave.
                    val qr = remember(otpauth.value) { payQrBitmap(otpauth.value) }
                    Image(
                        qr.asImageBitmap(),
                        "两步验证二维码",
                        Modifier.size(180.dp).align(Alignment.CenterHorizontally),
                    )
                    Text(
                        "保存二维码到相册",
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .clickable { scope.launch { TwoFaQrAlbumSave(context, qr) } },
                        color = WebColors.blue,
                        fontSize = 14.sp,
                    )
                }
                if (secret.value.isNotBlank()) {
                    Text(
                        secret.value,
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Tapping copies the secret for manual entry into an authenticator
                                // app and confirms with a toast.
                                clip.setText(AnnotatedString(secret.value))
                                showToast(context, "复制成功")
                            },
                        color = WebColors.ink,
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                    )
                }
                // The field accepts six digits at most, and confirm stays disabled until exactly
                // six are typed.
                CodeField("动态验证码", totpCode, busy.value, 6)
                OutlinePill(
                    "确认",
                    WebColors.green,
                    {
                        // busy is checked again inside the handler and set before launching, so a
                        // second tap before recomposition cannot start a second confirm.
                        if (!busy.value && totpCode.value.length == 6) {
                            busy.value = true
                            scope.launch {
                                confirmTwoFa(
                                    context, rebind, repo, totpCode, busy, backupCodes, backupRemaining,
                                    enabled, backupAck, view,
                                )
                            }
                        }
                    },
                    enabled = !busy.value && totpCode.value.length == 6,
                    loading = busy.value,
                    loadingText = "确认中…",
                )
            }
            "setup-backup", "rebind-backup", "backup-show" -> {
                Text(
                    "请妥善保存以下备份码。每个备份码只能使用一次，可在无法使用验证器时代替动态验证码。",
                    color = WebColors.hint, fontSize = 13.sp, lineHeight = 20.sp,
                )
                // The codes are joined one per line both for display and for copying, so the
                // clipboard gets the same text the user sees.
                Text(
                    backupCodes.value.joinToString("\n"),
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            clip.setText(AnnotatedString(backupCodes.value.joinToString("\n")))
                            showToast(context, "复制成功")
                        },
                    color = WebColors.ink,
                    fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 24.sp,
                    textAlign = TextAlign.Center,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = backupAck.value, onCheckedChange = { backupAck.value = it })
                    Text("我已妥善保存备份码", color = WebColors.ink, fontSize = 14.sp)
                }
                // Finishing requires the acknowledgement checkbox, and onHome clears the step's
                // inputs before returning to the 2FA home.
                OutlinePill("完成", WebColors.green, onHome, enabled = backupAck.value)
            }
            "rebind" -> {
                Text(
                    "先输入当前验证器上的动态验证码，再绑定新的验证器。",
                    color = WebColors.hint, fontSize = 13.sp, lineHeight = 20.sp,
                )
                // The current authenticator code is asked for first; twoFaRebind then receives
                // rebind, secret, otpauth and view to carry the flow on.
                CodeField("当前动态验证码", totpCode, busy.value, 6)
                OutlinePill(
                    "下一步",
                    WebColors.blue,
                    {
                        if (!busy.value && totpCode.value.length == 6) {
                            busy.value = true
                            scope.launch { twoFaRebind(context, repo, totpCode, busy, rebind, secret, otpauth, view) }
                        }
                    },
                    enabled = !busy.value && totpCode.value.length == 6,
                    loading = busy.value,
                )
            }
            "disable" -> {
                // The input filters live here. The authenticator code keeps up to six digits, the
                // backup code is trimmed, and the e-mail code keeps digits with no length cap.
                securityScreenBody(
                    totpCode.value, { totpCode.value = it.filter { c -> c.isDigit() }.take(6) },
                    backupCode.value, { backupCode.value = it.trim() },
                    emailCode.value, { emailCode.value = it.filter { c -> c.isDigit() } },
                    disableVia.value, { disableVia.value = it },
                    busy.value, otpSent.value,
                    onHome,
                    {
                        if (!busy.value) {
                            busy.value = true
                            scope.launch {
                                // With e-mail chosen, the first confirm only sends the code; once
                                // otpSent is true, the same button disables 2FA.
                                if (disableVia.value == "email" && !otpSent.value) {
                                    twoFaSendEmailOtp(context, repo, profile, busy, emailCode, otpSent)
                                } else {
                                    twoFaDisable(
                                        context, disableVia, backupCode, totpCode, emailCode, repo, busy, enabled,
                                        backupRemaining, otpSent, secret, otpauth, backupCodes, backupAck, rebind, view,
                                    )
                                }
                            }
                        }
                    },
                    backupRemaining.intValue,
                    6,
                )
            }
            "backup" -> {
                Text("重新生成备份码", color = WebColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                with(BackupSideCardContent(scope, repo, context, backupRemaining, totpCode, busy, backupCodes, backupAck, view)) {
                    Content()
                }
            }
            else -> {
                // The home branch depends on enabled. When 2FA is on, it offers backup
                // regeneration, rebinding and turning 2FA off. When it is off, it walks through
                // the e-mail check that comes before setup.
                if (enabled.value) {
                    Text("两步验证已开启", color = WebColors.green, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "登录新设备时，除密码外还需要验证器上的动态验证码。剩余可用备份码 ${backupRemaining.intValue} 个。",
                        color = WebColors.hint, fontSize = 13.sp, lineHeight = 20.sp,
                    )
                    // totpCode is cleared before entering a step that asks for it, so a code typed
                    // in another step is not carried over.
                    OutlinePill("重新生成备份码", WebColors.blue, { totpCode.value = ""; view.value = "backup" })
                    OutlinePill("更换验证器", WebColors.blue, { totpCode.value = ""; view.value = "rebind" })
                    // Turning 2FA off always opens on the authenticator option.
                    OutlinePill("关闭两步验证", WebColors.danger, { disableVia.value = "totp"; view.value = "disable" })
                } else {
                    Text("两步验证未开启", color = WebColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "开启后，登录新设备时还需要验证器 App 上的动态验证码。先验证注册邮箱 $profileEmail。",
                        color = WebColors.hint, fontSize = 13.sp, lineHeight = 20.sp,
                    )
                    if (otpSent.value) {
                        // E-mail codes take up to 8 digits, while authenticator codes take 6.
                        CodeField("邮箱验证码", emailCode, busy.value, 8)
                        OutlinePill(
                            "下一步",
                            WebColors.green,
                            {
                                // Any non-blank e-mail code enables this button; no length check
                                // is made here.
                                if (!busy.value && emailCode.value.isNotBlank()) {
                                    busy.value = true
                                    scope.launch {
                                        startTwoFaSetup(context, repo, emailCode, busy, secret, otpauth, totpCode, view)
                                    }
                                }
                            },
                            enabled = !busy.value && emailCode.value.isNotBlank(),
                            loading = busy.value,
                        )
                    } else {
                        OutlinePill(
                            "发送邮箱验证码",
                            WebColors.green,
                            {
                                if (!busy.value) {
                                    busy.value = true
                                    scope.launch { sendEmailOtp(context, repo, profile, busy, emailCode, otpSent) }
                                }
                            },
                            enabled = !busy.value,
                            loading = busy.value,
                            loadingText = "发送中…",
                        )
                    }
                }
            }
        }
    }
}

/**
 * Body of the 2FA "turn off" step. via ("totp" or "email") picks the credential: the authenticator
 * code or a backup code, or an e-mail code, which is sent first (confirm sends it while
 * otpSent is false). backupRemaining is shown with the backup-code field; codeLength caps the
 * authenticator code.
 */
@Composable
internal fun securityScreenBody(
    totp: String,
    onTotpChange: (String) -> Unit,
    backup: String,
    onBackupChange: (String) -> Unit,
    email: String,
    onEmailChange: (String) -> Unit,
    via: String,
    onViaChange: (String) -> Unit,
    busy: Boolean,
    otpSent: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    backupRemaining: Int,
    codeLength: Int,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row {
            // Each option is a tappable label: the chosen one is blue and semibold, and switching
            // is blocked while busy.
            listOf("totp" to "验证器 / 备份码", "email" to "邮箱验证码").forEach { (key, label) ->
                Text(
                    label,
                    Modifier
                        .padding(end = 16.dp)
                        .clickable(enabled = !busy) { onViaChange(key) },
                    color = if (via == key) WebColors.blue else WebColors.hint,
                    fontSize = 14.sp,
                    fontWeight = if (via == key) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
        // ready decides whether confirm is enabled. For totp it needs a full-length code or any
        // backup code. For email it is true before sending, so the button can send, and afterwards
        // it needs a non-blank code. With codeLength 6, "12345" and an empty backup field are not
        // ready.
        val ready = if (via == "totp") {
            PlainCodeField("动态验证码", totp, onTotpChange, !busy, KeyboardType.Number)
            PlainCodeField("或备份码（剩余 $backupRemaining 个）", backup, onBackupChange, !busy, KeyboardType.Text)
            totp.length == codeLength || backup.isNotBlank()
        } else {
            if (otpSent) PlainCodeField("邮箱验证码", email, onEmailChange, !busy, KeyboardType.Number)
            !otpSent || email.isNotBlank()
        }
        OutlinePill(
            if (via == "email" && !otpSent) "发送邮箱验证码" else "关闭两步验证",
            WebColors.danger,
            onConfirm,
            enabled = !busy && ready,
            loading = busy,
        )
        OutlinePill("取消", WebColors.hint, onCancel, enabled = !busy)
    }
}

/**
 * System/bar back on the 2FA page: a step returns to the 2FA home (clearing its inputs); the 2FA
 * home itself calls onDone. The ten states are those of twoFaScreenGoHome, in its order.
 */
@Suppress("UNCHECKED_CAST")
internal fun twoFaScreenBack(
    onDone: () -> Unit,
    emailCode: MutableState<*>,
    totpCode: MutableState<*>,
    backupCode: MutableState<*>,
    otpSent: MutableState<*>,
    secret: MutableState<*>,
    otpauth: MutableState<*>,
    backupCodes: MutableState<*>,
    backupAck: MutableState<*>,
    rebind: MutableState<*>,
    view: MutableState<*>,
): Any? {
    // From the 2FA home, back leaves the page and returns whatever onDone returns.
    if (view.value == "home") return onDone()
    // The casts are unchecked: they hold only if callers pass states with these value types in
    // this order, and a mismatch surfaces later when a state is read or written.
    return twoFaScreenGoHome(
        emailCode as MutableState<String>,
        totpCode as MutableState<String>,
        backupCode as MutableState<String>,
        otpSent as MutableState<Boolean>,
        secret as MutableState<String>,
        otpauth as MutableState<String>,
        backupCodes as MutableState<List<String>>,
        backupAck as MutableState<Boolean>,
        rebind as MutableState<Boolean>,
        view as MutableState<String>,
    )
}

/** Digits-only code input of at most maxLength characters. */
@Composable
private fun CodeField(label: String, state: MutableState<String>, busy: Boolean, maxLength: Int) {
    // Non-digits are dropped and the result is cut to maxLength, so pasting "12-34 567" with
    // maxLength 6 gives "123456".
    PlainCodeField(label, state.value, { state.value = it.filter { c -> c.isDigit() }.take(maxLength) }, !busy, KeyboardType.Number)
}

/**
 * A single-line outlined field whose value and change handler come from the caller, so any
 * filtering happens in onChange; it is disabled while enabled is false.
 */
@Composable
private fun PlainCodeField(label: String, value: String, onChange: (String) -> Unit, enabled: Boolean, keyboard: KeyboardType) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * 开放平台令牌: fetches this account's Open-API token on request and shows it; tapping the token
 * copies it.
 */
@Composable
private fun OpenApiTokenSection(repo: AccountRepository) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clip = LocalClipboardManager.current
    // The token lives only in this composable's state: it is empty until fetched and is lost when
    // the section leaves composition.
    val token = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Text("开放平台令牌", color = WebColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Text("用于通过开放接口访问你的帐号，请勿泄露给他人。", color = WebColors.hint, fontSize = 13.sp, lineHeight = 20.sp)
    Spacer(Modifier.height(12.dp))
    if (token.value.isNotBlank()) {
        Text(
            token.value,
            Modifier
                .fillMaxWidth()
                .clickable {
                    clip.setText(AnnotatedString(token.value))
                    showToast(context, "复制成功")
                }
                .padding(bottom = 12.dp),
            color = WebColors.ink,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
    OutlinePill(
        "获取令牌",
        WebColors.blue,
        {
            if (!busy.value) {
                busy.value = true
                scope.launch {
                    // busy is cleared before the result is examined, so a failure also re-enables
                    // the button.
                    val call = withContext(Dispatchers.IO) { openApiTokenResult(repo) }
                    busy.value = false
                    // A missing call, a missing token field and a blank token all give an empty
                    // value, which takes the failure branch.
                    val value = call?.json?.optString("token").orEmpty()
                    if (call?.ok == true && value.isNotBlank()) {
                        token.value = value
                    } else {
                        // A null call is reported as a connection failure; otherwise the call's
                        // message is shown, with "没有拿到令牌" passed as its fallback text.
                        showToast(context, call?.message("没有拿到令牌") ?: "无法连接服务器，请稍后重试")
                    }
                }
            }
        },
        enabled = !busy.value,
        loading = busy.value,
        loadingText = "获取中…",
    )
}

/** Centered gray line for loading and empty states. */
@Composable
private fun SecurityHint(text: String) {
    // The 24 dp spacer pushes the hint down from the top of the page.
    Spacer(Modifier.height(24.dp))
    Text(text, Modifier.fillMaxWidth(), color = WebColors.hint, fontSize = 13.sp, textAlign = TextAlign.Center)
}
