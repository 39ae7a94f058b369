/*
 * Renders an auto-delete option label in a highlight colour when its value equals the current
 * hours state, and in WebColors.ink otherwise.
 */
package im.qilin.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun AutoDeletePrefLabel(
    text: String,
    value: Int,
    hours: MutableState<Int>,
) {
    Text(
        text,
        color = if (value == hours.value) {
            Color(0xFF34C759)
        } else {
            WebColors.ink
        },
        fontSize = 15.sp,
    )
}
