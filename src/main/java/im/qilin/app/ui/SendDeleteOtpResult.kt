/*
 * Passes through the repository's delete-OTP result, a Boolean paired with nullable text.
 */
package im.qilin.app.ui

import im.qilin.app.data.AccountRepository

internal suspend fun sendDeleteOtpResult(repo: AccountRepository): Pair<Boolean, String?> {
    return repo.sendDeleteOtp()
}
