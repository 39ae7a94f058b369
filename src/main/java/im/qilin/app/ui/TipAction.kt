/*
 * One tappable action: a label, a tone defaulting to "plain", an enabled flag defaulting to true,
 * and a click callback.
 */
package im.qilin.app.ui

data class TipAction(
    val label: String,
    val tone: String = "plain",
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
