package im.qilin.app.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Цвет и иконка бейджа вложения. */
@Immutable
internal data class FileBadge(val color: Color, val icon: Int)
