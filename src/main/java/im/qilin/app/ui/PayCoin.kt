package im.qilin.app.ui

/**
 * Data-class equality compares id, label and icon together.
 */
private data class PayCoin(val id: String, val label: String, val icon: Int)
