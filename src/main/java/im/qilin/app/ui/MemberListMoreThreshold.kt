package im.qilin.app.ui

/**
 * 加载更多判断：索引不超过阈值时为 true
 */
internal fun MemberListMoreThreshold(moreThreshold: Float): suspend (Int) -> Boolean =
    { index -> index <= moreThreshold }
