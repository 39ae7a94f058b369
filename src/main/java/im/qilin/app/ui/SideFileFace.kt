/*
 * Holds a display color and an integer icon value together as one value-compared data object.
 */
package im.qilin.app.ui

import androidx.compose.ui.graphics.Color

internal data class SideFileFace(val color: Color, val icon: Int)
