/*
 * Loads one page of paid files for the current kind, year, month and day filters, starting from
 * the cursor next, and returns null whenever the repository does.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.PaidFilePage

internal suspend fun PaidStorageManagePage(
    repo: AccountRepository,
    next: Int,
    kind: MutableState<String>,
    year: MutableState<Int>,
    month: MutableState<Int>,
    day: MutableState<Int>,
): PaidFilePage? = repo.listPaidFiles(
    readKind(kind),
    readYear(year),
    readMonth(month),
    readDay(day),
    next,
)
