package im.qilin.app.ui

import androidx.compose.ui.graphics.Color

/** Fill of the selected plan card on the VIP page. */
internal val PayTint = Color(0xFFEEF5FE)

/** Border of an unselected plan card or chip, and the divider between order rows. */
internal val ChipIdleBorder = Color(0xFFDADCE0)

/** Fill behind the copyable pay address and memo. */
internal val AddressBg = Color(0xFFF4F4F5)

/** Pay currencies offered at checkout, as the server names them. */
internal val PayCurrencies = listOf("usdttrc20", "usdterc20", "btc", "eth")

/** The same currencies with their chip labels; no coin icons are bundled. */
internal val Currencies = listOf(
    PayCoin("usdttrc20", "USDT · TRC20", null),
    PayCoin("usdterc20", "USDT · ERC20", null),
    PayCoin("btc", "BTC", null),
    PayCoin("eth", "ETH", null),
)
