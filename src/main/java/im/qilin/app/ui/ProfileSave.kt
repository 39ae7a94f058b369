package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.CreateResult
import kotlinx.coroutines.CoroutineScope

/**
 * 以当前表单各字段保存资料。
 */
private suspend fun saveProfile(
    scope: CoroutineScope,
    repo: AccountRepository,
    h: String,
    name: MutableState<String>,
    bio: MutableState<String>,
    birthday: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    code: MutableState<String>
): CreateResult =
    repo.saveProfile(
        displayName = name.value,
        publicId = h,
        bio = bio.value,
        birthday = birthday.value,
        email = email.value,
        password = password.value,
        code = code.value
    )
