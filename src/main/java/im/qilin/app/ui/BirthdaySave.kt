package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import im.qilin.app.data.AccountProfile
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.CreateResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 保留 name/publicId/bio 不变，替换 birthday；委托 saveProfile 落库。 */
private suspend fun saveBirthday(
    scope: CoroutineScope,
    repo: AccountRepository,
    cur: AccountProfile,
    next: String
): CreateResult =
    repo.saveProfile(
        displayName = cur.displayName,
        publicId = cur.publicId,
        bio = cur.bio,
        birthday = next
    )

/**
 * Saves the picked birthday [next] (yyyy-MM-dd) with the rest of the profile unchanged. While it
 * runs [birthdayBusy] is set; on success the form's [birthday] takes the value and the picker
 * closes, on failure the message is shown and the picker stays open.
 */
internal fun persistBirthday(
    scope: CoroutineScope,
    profile: State<AccountProfile>,
    birthday: MutableState<String>,
    pickBirthday: MutableState<Boolean>,
    birthdayBusy: MutableState<Boolean>,
    repo: AccountRepository,
    context: Context,
    next: String,
) {
    if (birthdayBusy.value) return
    birthdayBusy.value = true
    scope.launch {
        val result = withContext(Dispatchers.IO) { saveBirthday(scope, repo, profile.value, next) }
        birthdayBusy.value = false
        when (result) {
            is CreateResult.Ok -> {
                birthday.value = next
                pickBirthday.value = false
            }
            is CreateResult.Failure -> showToast(context, result.message)
        }
    }
}
