package im.qilin.app.ui

/** 弹出菜单项：图标 + 文字，可选危险色。 */
data class PopItem(
    val iconRes: Int,
    val label: String,
    val danger: Boolean = false,
    val onClick: () -> Unit,
)
