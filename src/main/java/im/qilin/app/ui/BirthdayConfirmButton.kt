/*
 * Renders the date picker's confirm button. A tap turns the selected date into a UTC yyyy-MM-dd
 * string and hands it to persistBirthday, which saves it and updates the form and picker state.
 * The button is disabled while birthdayBusy is set, so a save already running cannot be started
 * again from here.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import im.qilin.app.data.AccountProfile
import im.qilin.app.data.AccountRepository
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope

/** 生日确认按钮：取所选日期的 UTC yyyy-MM-dd 落库。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BirthdayConfirmButton(
    state: DatePickerState,
    profile: State<AccountProfile>,
    scope: CoroutineScope,
    repo: AccountRepository,
    context: Context,
    birthdayBusy: MutableState<Boolean>,
    birthday: MutableState<String>,
    pickBirthday: MutableState<Boolean>,
) {
    val busy = birthdayBusy.value
    val onConfirm = remember(state, profile, scope, repo, context) {
        {
            val ms = state.selectedDateMillis
            // With no date selected, the tap does nothing and the picker stays open.
            if (ms != null) {
                // The conversion uses UTC rather than the device zone, so 0 ms always becomes
                // 1970-01-01.
                val d = Instant.ofEpochMilli(ms)
                    .atZone(ZoneOffset.UTC).toLocalDate().toString()
                persistBirthday(scope, profile, birthday, pickBirthday, birthdayBusy, repo, context, d)
            }
        }
    }

    TextButton(
        onClick = onConfirm,
        enabled = !busy
    ) {
        Text("确定")
    }
}
