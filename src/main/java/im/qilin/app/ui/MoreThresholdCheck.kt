package im.qilin.app.ui

/** 判断数值是否不超过加载更多的阈值。 */
fun moreThresholdCheck(moreThreshold: Float): suspend (Int) -> Boolean =
    { i -> i <= moreThreshold }
