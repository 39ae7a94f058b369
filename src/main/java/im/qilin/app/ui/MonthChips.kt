/*
 * Emits one chip per allowed month count; tapping sets months to that count, and a chip is on only
 * when its count equals months.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@OptIn(ExperimentalLayoutApi::class)
@Composable
/** 月数选择。 */
fun FlowRowScope.MonthChips(allowed: List<Int>, months: MutableIntState) {
  for (n in allowed) {
    val label = "$n 个月"
    val on = months.intValue == n
    VipChip(label, on, onClick = { months.intValue = n })
  }
}
