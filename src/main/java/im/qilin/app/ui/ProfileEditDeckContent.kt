/*
 * Lays out the profile edit panel inside a caller's column: a centred avatar that opens the
 * image-only photo picker, a card holding the save form, and a tappable birthday row. Every
 * editable value arrives as MutableState hoisted by the caller, so this composable only reads and
 * writes that shared state, and the same objects are handed to SaveForm along with the repository,
 * scope and context it needs to save. The picker's result goes to whatever callback was registered
 * with the launcher, not to code here.
 */
package im.qilin.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.R
import im.qilin.app.data.AccountParsers
import im.qilin.app.data.AccountProfile
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Avatar editing uses the Android photo picker.
 */
@Composable
internal fun ColumnScope.ProfileEditDeckContent(
    profile: State<AccountProfile>,
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    repeatPassword: MutableState<String>,
    code: MutableState<String>,
    sending: MutableState<Boolean>,
    cooldown: MutableState<Int>,
    handle: MutableState<String>,
    handleError: MutableState<String>,
    bio: MutableState<String>,
    saving: MutableState<Boolean>,
    pickBirthday: MutableState<Boolean>,
    birthday: MutableState<String>,
    avatarBusy: MutableState<Boolean>,
    token: String,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    repo: AccountRepository,
    context: Context,
    scope: CoroutineScope,
    onSaved: () -> Unit,
) {
    // 居中头像
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 20.dp, end = 0.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The name falls back to the stored display name only while the edited name is blank, so
        // the avatar follows typing: entering "Lin" in the form shows "Lin" here at once.
        QilinAvatar(
            name = name.value.ifBlank { profile.value.displayName },
            jid = profile.value.jid,
            avatarUrl = profile.value.avatar,
            size = 96.dp,
            fontSize = 40.sp,
            modifier = Modifier
                .clip(CircleShape)
                .clickable(enabled = !avatarBusy.value) {
                    // The click is disabled while avatarBusy is true, so no second picker can open
                    // during an upload; the chosen Uri, or null on cancel, reaches the launcher's
                    // registered callback.
                    picker.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly,
                        ),
                    )
                },
            token = token,
        )
        Spacer(Modifier.height(8.dp))
        // The caption reads the same avatarBusy flag that gates the click, so the text and the
        // clickability always change together.
        Text(
            if (avatarBusy.value) "头像上传中…" else "点击头像更换",
            color = Color(0xFF667085),
            fontSize = 14.sp,
            lineHeight = 18.sp,
        )
    }

    // 信息卡片
    SideCard(
        contentPadding = PaddingValues(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 24.dp),
    ) {
        // The profile is passed as the current snapshot read during recomposition, while the
        // editable fields are the shared state objects, so edits in the form also update the
        // avatar above.
        SaveForm(
            scope = scope, repo = repo, context = context, profile = profile.value,
            onSaved = onSaved,
            name = name, email = email, password = password,
            repeatPassword = repeatPassword, code = code, sending = sending,
            cooldown = cooldown, handle = handle, handleError = handleError,
            bio = bio, saving = saving, birthday = birthday,
        )
    }

    // 生日行
    SideCard {
        // The clip comes before clickable so the ripple stays inside the rounded corners, and the
        // padding comes after it so the padded area still counts as part of the tap target.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable { pickBirthday.value = true }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            SideIco(
                R.drawable.ic_prof_cake, SideTone.bday,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) makes the label take all the remaining width, which pushes the value text
            // to the end of the row.
            Text(
                "生日",
                modifier = Modifier.weight(1f),
                color = WebColors.ink, fontSize = 15.sp,
            )
            // The raw birthday string is formatted by AccountParsers.birthdayYmd, and the 未设置
            // placeholder is shown whenever that formatted result is blank.
            Text(
                AccountParsers.birthdayYmd(birthday.value)
                    .ifBlank { "未设置" },
                color = WebColors.hint, fontSize = 15.sp,
            )
        }
    }
}
