/*
 * Returns the repository's open API token call unchanged, which may be null.
 */
package im.qilin.app.ui

import im.qilin.app.data.AccountRepository

internal suspend fun openApiTokenResult(repo: AccountRepository): AccountRepository.JsonCall? {
    return repo.openApiToken()
}
