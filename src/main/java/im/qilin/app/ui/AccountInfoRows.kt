/*
 * Shows the account's profile fields as a column of rows. The email and numeric ID rows copy their
 * value when tapped. The custom ID and bio rows fall back to 未设置 when blank. A birthday row is
 * added only when the parsed birthday is non-blank.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import im.qilin.app.R
import im.qilin.app.data.AccountParsers
import im.qilin.app.data.AccountProfile

/**
 * 展示"个人信息"的资料行（邮箱/麒麟号/自定义 ID/个人简介/生日）。
 */
@Composable
internal fun ColumnScope.AccountInfoRows(
    context: Context,
    clip: ClipboardManager,
    profile: State<AccountProfile>
) {
    SideInfoRow(R.drawable.ic_prof_mail, SideTone.mail, profile.value.email, "注册邮箱") {
        copyField(context, clip, profile.value.email, "注册邮箱")
    }
    SideInfoRow(R.drawable.ic_prof_num_id, SideTone.num, profile.value.id, "麒麟号") {
        copyField(context, clip, profile.value.id, "麒麟号")
    }
    SideInfoRow(
        R.drawable.ic_prof_public_id, SideTone.public,
        profile.value.publicId.ifBlank { "未设置" }, "自定义 ID",
        onClick = if (profile.value.publicId.isBlank()) null else ({
            copyField(context, clip, profile.value.publicId, "自定义 ID")
        })
    )
    // This parsed value is used twice. It decides whether the birthday row exists and sets the bio
    // row's multiline flag.
    val birthday = AccountParsers.birthdayYmd(profile.value.birthday)
    SideInfoRow(R.drawable.ic_prof_bio, SideTone.bio,
        profile.value.bio.ifBlank { "未设置" }, "个人简介",
        multiline = birthday.isNotBlank())
    if (birthday.isNotBlank()) {
        SideInfoRow(R.drawable.ic_prof_cake, SideTone.bday, birthday, "生日", multiline = false)
    }
}
