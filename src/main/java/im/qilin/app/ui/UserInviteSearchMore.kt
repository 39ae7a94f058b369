package im.qilin.app.ui

/** True when the emitted value is at or below the load-more threshold. */
internal fun isWithinMoreThreshold(scrollFraction: Int, threshold: Float): Boolean =
    scrollFraction <= threshold
