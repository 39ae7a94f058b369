package im.qilin.app.ui

// 录制浮层的界面状态：已录时长、麦克风电平、是否暂停，以及按住拖动的偏移（dp）。
private class RecUi(
    val elapsedMs: Long,
    val levels: List<Float>,
    val paused: Boolean,
    val dragDxDp: Float,
    val dragDyDp: Float
)
