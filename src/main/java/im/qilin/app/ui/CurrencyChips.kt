/*
 * Emits one chip per entry in Currencies inside a flow row; tapping a chip stores its id in
 * payCurrency, and only chips whose id equals payCurrency are on.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalLayoutApi::class)
@Composable
/** 币种选择。 */
fun FlowRowScope.CurrencyChips(payCurrency: MutableState<String>) {
  for (coin in Currencies) {
    val label = coin.label
    val on = payCurrency.value == coin.id
    val icon = coin.icon
    VipChip(label, on, icon, onClick = { payCurrency.value = coin.id })
  }
}
