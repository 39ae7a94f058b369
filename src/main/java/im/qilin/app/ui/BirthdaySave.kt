package im.qilin.app.ui

import im.qilin.app.data.AccountProfile
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.CreateResult
import kotlinx.coroutines.CoroutineScope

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
