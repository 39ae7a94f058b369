/*
 * Draws the sign-in card over a wallpaper, reading the form from LoginViewModel's state flow and
 * sending every edit and tap back through view-model methods, so the form's values live in the
 * view model and not in these composables. When state.totpStep is set, the card shows only the
 * second-factor entry. Otherwise it shows two tab buttons, the email, password and code fields,
 * and a one-time-code send button, and state.tab decides which extra fields and footer appear. The
 * locale from I18n is collected as well, so a choice made in LocaleSwitcher recomposes every
 * translated string. LinedField is the outlined input used for every field, and t forwards lookups
 * to I18n.t.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.qilin.app.i18n.AppLocale
import im.qilin.app.i18n.I18n
import im.qilin.app.ui.theme.brandGreen

/**
 * Colours private to this file. FieldBorder and TabIdleBorder hold the same value, but they are
 * separate constants, so changing one leaves the other as it is.
 */
private val LoginInk = Color(0xFF1C2430)
private val TabIdleBorder = Color(0xFFDADCE0)
private val FieldBorder = Color(0xFFDADCE0)
/**
 * In this file this colour is used only for the text cursor in LinedField; no separate focus
 * border is drawn.
 */
private val FieldFocus = Color(0xFF3390EC)
private val LabelMuted = Color(0xFF707579)
/**
 * Used for the enabled send-code button and for the checked checkbox in TrustDeviceRow.
 */
private val SendBlue = Color(0xFF0077FF)
private val SendDisabledBg = Color(0xFFE1E3E8)
private val SendDisabledFg = Color(0xFF8A929D)
/**
 * GoDisabledFg and GoDisabledBorder colour the submit button's label and outline when
 * state.canSubmit is false.
 */
private val GoDisabledFg = Color(0xFF98A2B3)
private val GoDisabledBorder = Color(0xFFD5D9E2)
/**
 * Message colour: InfoErr when state.hasError is true, InfoOk otherwise, on both the TOTP and the
 * main form.
 */
private val InfoOk = Color(0xFF007246)
private val InfoErr = Color(0xFFE53935)

/** Login, registration and password-reset form, including the TOTP second step. */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onOpenActive: () -> Unit,
    showActive: Boolean = false,
    onBack: () -> Unit = {},
) {
    // Collected with the lifecycle-aware collector, so the screen stops collecting while it is
    // below the started state, and each new state value recomposes the card.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The locale is read here so that a locale change recomposes this screen and every t() call
    // runs again. The tab-0 footer also compares it with AppLocale.En to choose its layout.
    val locale by I18n.locale.collectAsStateWithLifecycle()
    // Keyed on completed, so onOpenActive runs once each time the flag turns true, not on every
    // recomposition. The key does not change while it stays true, so the effect does not run
    // again.
    LaunchedEffect(state.completed) { if (state.completed) onOpenActive() }
    // Null when there is no message, and then no message row is drawn. The "list" and "code"
    // parameters are added only when the state holds them; otherwise the map is empty.
    val messageText = state.message?.let {
        // The message key is resolved through I18n.t, together with the parameter map built below.
        I18n.t(
            it,
            buildMap {
                if (state.missing.isNotEmpty()) {
                    // Each missing key is translated on its own and joined with a separator that
                    // is also looked up through t. For example, missing = [a, b] gives t(a) +
                    // t(separator) + t(b) under "list".
                    put("list", state.missing.joinToString(t("、")) { key -> t(key) })
                }
                // devCode is added under "code" only when it is non-null.
                state.devCode?.let { code -> put("code", code) }
            },
        )
    }

    // Box draws its children in order, so WallpaperBackground comes first and lies beneath the
    // scrolling card.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        WallpaperBackground()

        // The card scrolls when it is taller than the screen. The 16dp padding comes after
        // verticalScroll, so it scrolls along with the card.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // widthIn(max = 420.dp) before fillMaxWidth caps the fill. On a 360dp-wide screen the
            // card gets 360 - 2×16 = 328dp, and on a tablet it stops at 420dp. clip comes before
            // background, so the white fill takes the rounded corners.
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 40.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // The title and the controls row share one Box. The row is aligned to the top end,
                // so it overlays the title's line instead of pushing the title down.
                Box(Modifier.fillMaxWidth()) {
                    Text(
                        text = t("麒麟 IM"),
                        color = LoginInk,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 36.sp,
                        modifier = Modifier.padding(top = 8.dp, bottom = 20.dp),
                    )
                    Row(
                        modifier = Modifier.align(Alignment.TopEnd),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The current locale is passed in so the switcher shows its native label.
                        // The switcher changes the locale itself through I18n.
                        LocaleSwitcher(locale)
                        // The back button shows only when the host passes showActive.
                        if (showActive) {
                            // The back button calls the host's onBack; it does not go through the
                            // view model.
                            IconButton(onClick = onBack, modifier = Modifier.size(32.dp)) {
                                BackIcon()
                            }
                        }
                    }
                }

                // The TOTP step replaces the whole form. Email, password, tabs and the send-code
                // button are not drawn while it is active.
                if (state.totpStep) {
                    Text(
                        text = t("两步验证已开启。请输入身份验证器中的 6 位动态码，或改用备份码。"),
                        color = Color(0xFF5C6773),
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                    )
                    // Backup code and dynamic code are bound to different state fields, backupCode
                    // and totp, and useBackup picks which one is shown.
                    if (state.useBackup) {
                        // isPassword is left false, so no eye toggle appears and the show/hide
                        // labels passed here are never displayed. The keyboard type stays at
                        // LinedField's Text default.
                        LinedField(
                            label = t("备份码"),
                            value = state.backupCode,
                            onValueChange = viewModel::setBackupCode,
                            modifier = Modifier.padding(top = 22.dp),
                            enabled = !state.busy,
                            showLabel = t("显示密码"), hideLabel = t("隐藏密码"),
                        )
                    } else {
                        // Number keyboard for the authenticator's digit code; the input is not
                        // filtered here, so any limits on it come from setTotp.
                        LinedField(
                            label = t("动态验证码"),
                            value = state.totp,
                            onValueChange = viewModel::setTotp,
                            modifier = Modifier.padding(top = 22.dp),
                            enabled = !state.busy,
                            keyboardType = KeyboardType.Number,
                            showLabel = t("显示密码"), hideLabel = t("隐藏密码"),
                        )
                    }
                    // Both null and blank messages are skipped, so an empty translation draws no
                    // row and adds no 10dp gap.
                    messageText
                        ?.takeIf { it.isNotBlank() }
                        ?.let {
                            // hasError only picks the colour; the same Text shows both success and
                            // error messages.
                            Text(
                                text = it,
                                color = if (state.hasError) InfoErr else InfoOk,
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                modifier = Modifier.padding(top = 10.dp),
                            )
                        }
                    // The view model decides canSubmit; this screen only reads it for the button's
                    // colours and click handling.
                    val canSubmit = state.canSubmit
                    // Outline colour: grey only when the button cannot submit and nothing is in
                    // flight. While busy the outline stays green even if canSubmit is false. The
                    // click is enabled by canSubmit alone.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 48.dp)
                            .height(48.dp)
                            .clip(RoundedCornerShape(24.dp))
                            .border(
                                1.dp,
                                if (!canSubmit && !state.busy) GoDisabledBorder else brandGreen,
                                RoundedCornerShape(24.dp),
                            )
                            .background(Color.White)
                            .clickable(enabled = canSubmit, onClick = viewModel::submit),
                        contentAlignment = Alignment.Center,
                    ) {
                        // While busy, an 18dp spinner replaces the label inside the same 48dp
                        // button, so the card's layout does not shift.
                        if (state.busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = brandGreen,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            // The TOTP step always shows the login label key here, unlike the main
                            // form, which uses state.goLabelKey.
                            Text(
                                text = t("登录"),
                                color = if (canSubmit) brandGreen else GoDisabledFg,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                    // The trust row takes weight(1f), which pushes the backup/dynamic toggle link
                    // to the right edge.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The trust-device flag is offered here as well, and it uses the same
                        // setTrustDevice callback as the tab-0 footer on the main form.
                        TrustDeviceRow(
                            checked = state.trustDevice,
                            label = t("信任此设备30天"),
                            onCheckedChange = viewModel::setTrustDevice,
                            modifier = Modifier.weight(1f),
                        )
                        // The link names the mode the user can switch to: with useBackup true it
                        // offers the dynamic code, otherwise the backup code. Taps are ignored
                        // while busy.
                        Text(
                            if (state.useBackup) t("使用动态码") else t("使用备份码"),
                            color = brandGreen,
                            fontSize = 14.sp,
                            modifier = Modifier
                                .clickable(enabled = !state.busy, onClick = viewModel::toggleBackup)
                                .padding(8.dp),
                        )
                    }
                    // Centred within the card's Column. exitTotp is the only way out of the TOTP
                    // step shown on this screen.
                    Text(
                        text = t("返回登录"),
                        color = brandGreen,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .clickable(enabled = !state.busy, onClick = viewModel::exitTotp)
                            .padding(8.dp),
                    )
                } else {
                    // There are only two tab buttons, for tab 0 and tab 1. With any other tab
                    // value, such as the tab-2 password state below, neither button looks
                    // selected.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each tab takes weight(1f), so the two buttons split the row equally
                        // after the 12dp gap.
                        AuthTab(
                            label = t("登录"),
                            selected = state.tab == 0,
                            modifier = Modifier.weight(1f),
                            onClick = { viewModel.setTab(0) },
                        )
                        // Selecting tab 1 adds the display-name and repeat-password fields below.
                        AuthTab(
                            label = t("注册"),
                            selected = state.tab == 1,
                            modifier = Modifier.weight(1f),
                            onClick = { viewModel.setTab(1) },
                        )
                    }

                    // Email is shown on every non-TOTP tab, with the email keyboard type.
                    LinedField(
                        label = t("邮箱"),
                        value = state.email,
                        onValueChange = viewModel::setEmail,
                        modifier = Modifier.padding(top = 22.dp),
                        enabled = !state.busy,
                        keyboardType = KeyboardType.Email,
                        showLabel = t("显示密码"), hideLabel = t("隐藏密码"),
                    )
                    // The display-name field appears only on tab 1.
                    if (state.tab == 1) {
                        LinedField(
                            label = t("显示名"),
                            value = state.displayName,
                            onValueChange = viewModel::setDisplayName,
                            modifier = Modifier.padding(top = 22.dp),
                            enabled = !state.busy,
                            showLabel = t("显示密码"), hideLabel = t("隐藏密码"),
                        )
                    }
                    // On tab 2 the label key switches to the new-password text. The field and its
                    // setter stay the same on every tab, so any text already typed is kept when
                    // the tab changes.
                    LinedField(
                        label = t(if (state.tab == 2) "新密码" else "密码"),
                        value = state.password,
                        onValueChange = viewModel::setPassword,
                        modifier = Modifier.padding(top = 22.dp),
                        enabled = !state.busy,
                        keyboardType = KeyboardType.Password,
                        isPassword = true,
                        passwordVisible = state.passwordVisible,
                        onToggleVisibility = viewModel::togglePasswordVisible,
                        showLabel = t("显示密码"), hideLabel = t("隐藏密码"),
                    )
                    // The repeat field has its own visibility flag and its own accessibility
                    // labels, so each eye toggle works on its own field.
                    if (state.tab == 1) {
                        LinedField(
                            label = t("重复密码"),
                            value = state.repeatPassword,
                            onValueChange = viewModel::setRepeatPassword,
                            modifier = Modifier.padding(top = 22.dp),
                            enabled = !state.busy,
                            keyboardType = KeyboardType.Password,
                            isPassword = true,
                            passwordVisible = state.repeatVisible,
                            onToggleVisibility = viewModel::toggleRepeatVisible,
                            showLabel = t("显示重复密码"), hideLabel = t("隐藏重复密码"),
                        )
                    }

                    // The code field and the 118dp send button share one row with a 12dp gap.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 22.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the code field all the row width left after the
                        // fixed-width send button and the gap.
                        LinedField(
                            label = t("验证码"),
                            value = state.code,
                            onValueChange = viewModel::setCode,
                            modifier = Modifier.weight(1f),
                            enabled = !state.busy,
                            keyboardType = KeyboardType.Number,
                            showLabel = t("显示密码"), hideLabel = t("隐藏密码"),
                        )
                        // Sending is allowed only when nothing is in flight and remainingSec is
                        // exactly 0. Any other value, including a negative one, disables it.
                        val sendEnabled = !state.busy && !state.otpBusy && state.remainingSec == 0
                        // The same sendEnabled value sets the colour and the click, so a grey
                        // button never reacts to taps.
                        Box(
                            modifier = Modifier
                                .width(118.dp)
                                .height(48.dp)
                                .clip(RoundedCornerShape(24.dp))
                                .background(if (sendEnabled) SendBlue else SendDisabledBg)
                                .clickable(enabled = sendEnabled, onClick = viewModel::sendOtp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // otpBusy is checked first, so the sending text replaces a countdown.
                            // With remainingSec = 42 the label is "42s", built without t(). A
                            // negative value falls through to the send label, but the button stays
                            // disabled.
                            Text(
                                text = when {
                                    state.otpBusy -> t("发送中…")
                                    state.remainingSec > 0 -> "${state.remainingSec}s"
                                    else -> t("发送验证码")
                                },
                                color = if (sendEnabled) Color.White else SendDisabledFg,
                                fontSize = 15.sp,
                            )
                        }
                    }

                    // The same message rule as the TOTP step: nothing is drawn for null or blank
                    // text.
                    messageText
                        ?.takeIf { it.isNotBlank() }
                        ?.let {
                            Text(
                                text = it,
                                color = if (state.hasError) InfoErr else InfoOk,
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                modifier = Modifier.padding(top = 10.dp),
                            )
                        }

                    // The border expression below gives green when busy or when canSubmit is true,
                    // and grey otherwise. This matches the TOTP button's rule.
                    val canSubmit = state.canSubmit
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 48.dp)
                            .height(48.dp)
                            .clip(RoundedCornerShape(24.dp))
                            .border(
                                1.dp,
                                if (state.busy) brandGreen else if (canSubmit) brandGreen else GoDisabledBorder,
                                RoundedCornerShape(24.dp),
                            )
                            .background(Color.White)
                            .clickable(enabled = canSubmit, onClick = viewModel::submit),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The spinner replaces the label while a request runs; clicking is still
                        // controlled only by canSubmit.
                        if (state.busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = brandGreen,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            // The label key comes from state.goLabelKey and is translated here, so
                            // the view model chooses which action text matches the tab.
                            Text(
                                text = t(state.goLabelKey),
                                color = if (canSubmit) brandGreen else GoDisabledFg,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }

                    // The footer under the submit button depends on the tab: the trust row and
                    // reset link on tab 0, nothing on tab 1, and a link back to login on any other
                    // value.
                    when (state.tab) {
                        // English stacks the trust row above a centered reset link;
                        // other locales keep both in one row.
                        0 -> {
                            // Only AppLocale.En takes the stacked layout; every other locale uses
                            // the single row in the else branch.
                            if (locale == AppLocale.En) {
                                // In the Column the trust row has no weight, so it takes its
                                // natural width and the reset link sits centred on the line below.
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 8.dp),
                                    horizontalAlignment = Alignment.Start,
                                    verticalArrangement = Arrangement.Top,
                                ) {
                                    // The same checked value and setter as in the one-row layout,
                                    // so switching locale does not change the flag.
                                    TrustDeviceRow(
                                        checked = state.trustDevice,
                                        label = t("信任此设备30天"),
                                        onCheckedChange = viewModel::setTrustDevice,
                                    )
                                    // startReset is called directly. Which tab it moves to is
                                    // decided by the view model.
                                    Text(
                                        text = t("找回密码"),
                                        color = brandGreen,
                                        fontSize = 14.sp,
                                        maxLines = 1,
                                        modifier = Modifier
                                            .align(Alignment.CenterHorizontally)
                                            .clickable(enabled = !state.busy, onClick = viewModel::startReset)
                                            .padding(horizontal = 8.dp, vertical = 4.dp),
                                    )
                                }
                            } else {
                                // One row: the trust row takes the leftover width and the reset
                                // link keeps its natural width at the end.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start,
                                ) {
                                    // With weight(1f), a long trust label wraps inside its share
                                    // of the row and does not push the reset link out.
                                    TrustDeviceRow(
                                        checked = state.trustDevice,
                                        label = t("信任此设备30天"),
                                        onCheckedChange = viewModel::setTrustDevice,
                                        modifier = Modifier.weight(1f),
                                    )
                                    // softWrap = false and maxLines = 1 keep the reset link on one
                                    // line, so in this row only the trust label can wrap.
                                    Text(
                                        text = t("找回密码"),
                                        color = brandGreen,
                                        fontSize = 14.sp,
                                        maxLines = 1,
                                        softWrap = false,
                                        modifier = Modifier
                                            .clickable(enabled = !state.busy, onClick = viewModel::startReset)
                                            .padding(8.dp),
                                    )
                                }
                            }
                        }
                        // The registration tab has no footer.
                        1 -> {}
                        else -> {
                            // Covers every tab value other than 0 and 1, including the tab-2
                            // password case, with a right-aligned link back to tab 0.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                // The weighted Spacer takes all free width, which pushes the link
                                // to the right edge.
                                Spacer(Modifier.weight(1f))
                                // The link sets tab 0 directly and does not call exitTotp or
                                // startReset. It is disabled while busy.
                                Text(
                                    text = t("返回登录"),
                                    color = brandGreen,
                                    fontSize = 14.sp,
                                    maxLines = 1,
                                    softWrap = false,
                                    modifier = Modifier
                                        .clickable(enabled = !state.busy) { viewModel.setTab(0) }
                                        .padding(8.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Shorthand for [I18n.t]. */
private fun t(key: String, params: Map<String, String> = emptyMap()): String =
    I18n.t(key, params)

/** Checkbox with a label; tapping anywhere on the row toggles the value. */
@Composable
private fun TrustDeviceRow(
    checked: Boolean,
    label: String,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A tap on the label or the row's padding toggles through this clickable, and a tap on the box
    // goes through Checkbox's own callback. Both paths pass the negated checked value to
    // onCheckedChange.
    Row(
        modifier = modifier.clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox is controlled: it shows the checked value it is given and only reports
        // changes, so it stays as it is unless the caller updates its state.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = SendBlue,
                uncheckedColor = TabIdleBorder,
            ),
        )
        // The label uses fixed size and colour; long translations wrap within whatever width the
        // caller's modifier allows.
        Text(
            text = label,
            color = Color(0xFF222222),
            fontSize = 14.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Shows the current locale as an icon plus the locale's native label. Tapping opens a menu of
 * every AppLocale entry. Picking one calls I18n.setLocale and closes the menu, and LoginScreen
 * picks up the new locale through the I18n.locale flow. The open flag is the only state kept here,
 * remembered across recompositions.
 */
@Composable
private fun LocaleSwitcher(locale: AppLocale) {
    // Local to this composable; nothing else reads it, and it starts closed.
    var expanded by remember { mutableStateOf(false) }
    // The Box holds the trigger row and the menu together, so the DropdownMenu is anchored to the
    // row.
    Box {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { expanded = true }
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Calls I18n.t directly instead of the file's t helper; the lookup is the same.
            Icon(
                imageVector = Icons.Outlined.Language,
                contentDescription = I18n.t("语言"),
                tint = Color(0xFF5C6773),
                modifier = Modifier.size(20.dp),
            )
            // The label comes from the locale value itself and is not translated.
            Text(
                text = locale.nativeLabel,
                color = Color(0xFF5C6773),
                fontSize = 13.sp,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
        // Tapping outside or pressing back calls onDismissRequest, which only closes the menu and
        // leaves the locale as it is.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // LocaleItem is given both the entry and the current locale for each item; selecting
            // the current locale still calls setLocale.
            AppLocale.entries.forEach { item ->
                DropdownMenuItem(
                    text = { LocaleItem(item, current = locale) },
                    onClick = {
                        I18n.setLocale(item)
                        expanded = false
                    },
                )
            }
        }
    }
}

/**
 * A tab button whose look depends only on selected. A selected tab still calls onClick when
 * tapped.
 */
@Composable
private fun AuthTab(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // clip comes before background, so the fill takes the 12dp rounding, and the border is drawn
    // with the same shape. A selected tab has a green fill and green outline; an idle tab has a
    // white fill and a grey outline.
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) brandGreen else Color.White)
            .border(1.dp, if (selected) brandGreen else TabIdleBorder, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // White text on the green fill when selected, dark text on white otherwise.
        Text(
            text = label,
            color = if (selected) Color.White else Color(0xFF222222),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Outlined field with its label set into the top border, and [placeholder] while it is empty.
 * Single-line unless [singleLine] is false (then at least [minLines] lines). An eye toggle appears
 * only for password fields; [visualTransformation], when given, replaces the password masking.
 */
@Composable
internal fun LinedField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    passwordVisible: Boolean = false,
    onToggleVisibility: (() -> Unit)? = null,
    showLabel: String = "显示密码",
    hideLabel: String = "隐藏密码",
    visualTransformation: VisualTransformation? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
) {
    // The outer Box exists so the label Text can be laid over the bordered Row's top edge.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Single-line fields have no vertical padding and are centred in the 48dp minimum height.
        // Multi-line fields get 13dp top and bottom padding and align to the top, so the text
        // starts under the label.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .border(1.dp, FieldBorder, RoundedCornerShape(14.dp))
                .padding(horizontal = 20.dp, vertical = if (singleLine) 0.dp else 13.dp),
            verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
        ) {
            // minLines is forced to 1 when singleLine is true, so a caller's minLines matters only
            // for multi-line fields. An explicit visualTransformation wins; otherwise the text is
            // masked only when isPassword is true and passwordVisible is false.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                enabled = enabled,
                singleLine = singleLine,
                minLines = if (singleLine) 1 else minLines,
                textStyle = TextStyle(color = Color(0xFF111111), fontSize = 16.sp, lineHeight = 22.sp),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                visualTransformation = visualTransformation
                    ?: if (isPassword && !passwordVisible) PasswordVisualTransformation()
                    else VisualTransformation.None,
                cursorBrush = SolidColor(FieldFocus),
                modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder shows only while the field is empty.
                        if (value.isEmpty() && placeholder.isNotEmpty()) {
                            // The placeholder is drawn in the same Box as the text, so it and the
                            // cursor share the CenterStart position.
                            Text(placeholder, color = Color(0xFF9AA0A6), fontSize = 16.sp, lineHeight = 22.sp)
                        }
                        // inner() comes after the placeholder, so the editable text and cursor are
                        // drawn on top of it.
                        inner()
                    }
                },
            )
            // The eye button needs both isPassword and a non-null callback; a password field with
            // no callback stays masked with no way to reveal it.
            if (isPassword && onToggleVisibility != null) {
                // The icon shows the action a tap will take: the crossed-out eye when the text is
                // visible. The content description matches it, hideLabel or showLabel.
                IconButton(onClick = onToggleVisibility, modifier = Modifier.size(36.dp)) {
                    Icon(
                        imageVector = if (passwordVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                        contentDescription = if (passwordVisible) hideLabel else showLabel,
                        tint = Color(0xFF8D96A3),
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
        }

        // The label is drawn after the Row, so it sits on top of the border. The -9dp offset lifts
        // it onto the top line. Its white background and 6dp side padding hide the border behind
        // the text. offset does not change the layout, so the label takes no extra height.
        Text(
            text = label,
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(x = 14.dp, y = (-9).dp)
                .background(Color.White)
                .padding(horizontal = 6.dp),
            color = LabelMuted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}
