/*
 * Compares an Int index against a Float limit fixed at construction.
 */
package im.qilin.app.ui

internal class ContactsMoreThresholdCheck(
    private val moreThreshold: Float,
) {
    /**
     * True when i is at or below moreThreshold; equality included.
     */
    suspend operator fun invoke(i: Int): Boolean = i <= moreThreshold
}
