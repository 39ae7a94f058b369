/*
 * True when info, converted to Float, is at most threshold.
 */
package im.qilin.app.ui

// 辅助：判断数值是否未超过加载更多的阈值。
internal fun isWithinThreshold(info: Int, threshold: Float): Boolean {
    val last = (info.toFloat())
    return last <= threshold
}
