package im.qilin.app.ui

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

// 文件头像：颜色 + 图标 + 文字标签。
internal data class PoolFileFace(val color: Color, @DrawableRes val icon: Int?, val label: String)
