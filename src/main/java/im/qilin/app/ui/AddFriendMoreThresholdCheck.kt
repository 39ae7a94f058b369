/*
 * With a Float limit of 2.5, index 2 passes and 3 does not.
 */
package im.qilin.app.ui

internal class AddFriendMoreThresholdCheck(
    private val moreThreshold: Float,
) {
    /**
     * True when i is at or below moreThreshold; equal counts, as 3 <= 3.0.
     */
    suspend operator fun invoke(i: Int): Boolean = i <= moreThreshold
}
