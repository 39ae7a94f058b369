package im.qilin.app.ui

/**
 * Row 2, column 1 gives media index 2 * 3 + 1 = 7.
 */
internal class OpenMediaAction(
    private val onOpenMedia: (Int) -> Unit,
    private val rowIndex: Int,
    private val col: Int,
) : () -> Unit {
    // Rows hold three media items each.
    override fun invoke() { onOpenMedia(rowIndex * 3 + col) }
}
