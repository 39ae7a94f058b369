/*
 * Immutable value holding one calendar cell's year, month and day plus an inMonth flag.
 */
package im.qilin.app.data

data class StorageMonthCell(
    val year: Int,
    val month: Int,
    val day: Int,
    val inMonth: Boolean,
)
