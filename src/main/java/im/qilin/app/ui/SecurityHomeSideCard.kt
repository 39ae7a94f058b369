/*
 * Draws a settings row whose switch toggles auto-accepting friend requests, followed by a hint
 * line. A toggle writes the new value to `autoAccept` at once, then sends it via
 * `repository.setAutoAccept` on the IO dispatcher inside the caller's scope. Any response other
 * than status 200 restores the earlier value, and a 401 also shows a session-expired toast.
 * `loaded` and `clearing` are shared with the caller and gate whether the switch accepts input.
 */
package im.qilin.app.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.qilin.app.data.AccountRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ColumnScope.securityHomeSideCard(
    scope: CoroutineScope,
    repository: AccountRepository,
    context: Context,
    autoAccept: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    clearing: MutableState<Boolean>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the free width, pushing the switch to the row's end.
        Text("自动通过好友申请", color = WebColors.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
        WebSwitch(
            checked = autoAccept.value,
            onCheckedChange = { newVal ->
                val old = autoAccept.value
                autoAccept.value = newVal
                scope.launch {
                    val resp = withContext(Dispatchers.IO) { repository.setAutoAccept(newVal) }
                    // A null response makes `resp?.status` null, which is not 200, so it also
                    // reverts.
                    if (resp?.status != 200) {
                        autoAccept.value = old
                        if (resp?.status == 401) {
                            showToast(context, "登录已过期，请重新登录")
                        }
                    }
                }
            },
            enabled = loaded.value && !clearing.value,
        )
    }
    Text(
        "默认关闭。关闭时，对方需等你在「好友申请」里通过。",
        color = WebColors.hint,
        fontSize = 13.sp,
        lineHeight = 20.sp,
        modifier = Modifier.padding(bottom = 4.dp),
    )
}
