package im.qilin.app.ui

/** i 是否不超过 moreThreshold。 */
fun isAtMostThreshold(i: Int, moreThreshold: Float): Boolean {
    // Int is compared as Float: 3 vs 3.5 is true, and a NaN threshold is false.
    return i <= moreThreshold
}
