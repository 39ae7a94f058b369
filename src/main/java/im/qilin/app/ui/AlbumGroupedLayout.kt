/*
 * Arranges an album's items into a grid of cells from each item's width-to-height ratio, returning
 * every cell as fractions of the group's bounding box plus one aspect ratio for the whole group.
 * Layout happens in a fixed 800 by 814 working space. Each item gets a Pos holding a column span,
 * a row span, a pixel width, a height as a fraction of 814 and edge flags. Two to four items with
 * no ratio above 2 use fixed templates chosen by a w/n/q letter pattern; other albums enumerate
 * and score row splits. Offsets and the bounding size are then derived from the spans, and
 * everything is divided down to fractions.
 */
package im.qilin.app.ui

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Grouped-media layout: arranges an album into rows and columns of cells
 * from the aspect ratio (width / height) of each item.
 */
object AlbumGroupedLayout {

    /**
     * Bit flags for the group's outer edges that a cell touches; they are combined with or and
     * tested through Cell.has.
     */
    const val FLAG_LEFT = 1
    const val FLAG_RIGHT = 2
    const val FLAG_TOP = 4
    const val FLAG_BOTTOM = 8

    /**
     * Geometry is in fractions of the group's width and height, so a renderer scales it by the
     * real group size; index is the item's position in the input list.
     */
    data class Cell(
        val index: Int,
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float,
        val flags: Int,
    ) {
        /**
         * Returns true if any bit of the given mask is set, so a combined mask asks whether the
         * cell touches any of those edges.
         */
        fun has(flag: Int): Boolean = (flag and this.flags) != 0
    }

    data class Result(
        val cells: List<Cell>,
        val groupAspect: Float,
    )

    /**
     * Working record for one item, filled by set and later by the left/top pass. pw and left are
     * in working-space pixels, while ph and top are fractions of the 814 height.
     */
    private class Pos {
        var minX = 0
        var maxX = 0
        var minY = 0
        var maxY = 0
        var pw = 0
        var ph = 0f
        var left = 0f
        var top = 0f
        var flags = 0
        var siblingHeights: FloatArray? = null
        var aspectRatio = 1.0f

        /**
         * Leaves left, top, aspectRatio and siblingHeights untouched; left and top are computed
         * only after every Pos has been set, because they depend on the other cells.
         */
        fun set(minX: Int, maxX: Int, minY: Int, maxY: Int, w: Int, h: Float, flags: Int) {
            this.minX = minX
            this.maxX = maxX
            this.minY = minY
            this.maxY = maxY
            pw = w
            ph = h
            this.flags = flags
        }
    }

    /**
     * Non-positive ratios count as 1. isOut chooses which side absorbs spare width or holds the
     * wide cell, and screenWidthDp only moves the minimum-size thresholds.
     */
    fun calculate(ratios: List<Float>, isOut: Boolean = false, screenWidthDp: Float = 360f): Result {
        val count = ratios.size
        if (count <= 0) {
            return Result(emptyList(), 1.0f)
        }
        if (count == 1) {
            // One item fills the whole group, and the reported group aspect is its ratio clamped
            // to 0.5..2.
            val r = ratios[0].takeIf { it > 0f } ?: 1.0f
            val cell = Cell(index = 0, left = 0f, top = 0f, width = 1f, height = 1f, flags = FLAG_LEFT or FLAG_RIGHT or FLAG_TOP or FLAG_BOTTOM)
            return Result(listOf(cell), r.coerceIn(0.5f, 2.0f))
        }

        // Narrower screens raise the thresholds: at 360 dp the scale is 0.45, so minCellDp =
        // round(266.7) = 267 and minGapDp = round(88.9) = 89. Widths below 320 are treated as 320,
        // and the floors of 80 and 20 apply on wide screens.
        val screenScale = screenWidthDp.coerceAtLeast(320f) / 800f
        val minCellDp = (120f / screenScale).roundToInt().coerceAtLeast(80)
        val minGapDp = (40f / screenScale).roundToInt().coerceAtLeast(20)
        val viewWidth = 800f
        val viewHeight = 814f

        val usableRatios = MutableList(count) { i ->
            ratios[i].takeIf { it > 0f } ?: 1.0f
        }

        val posArray = ArrayList<Pos>(count)
        val sb = StringBuilder()
        var hasAnyLarge = false
        var averageAspectRatio = 0f
        // Classifies each ratio for the templates; for example ratios 1.5 and 1.0 give "wq". Any
        // ratio above 2 forces the row-scoring path.
        for (i in 0 until count) {
            val pos = Pos()
            pos.aspectRatio = usableRatios[i]
            when {
                pos.aspectRatio > 1.2f -> sb.append('w')
                pos.aspectRatio < 0.8f -> sb.append('n')
                else -> sb.append('q')
            }
            averageAspectRatio += pos.aspectRatio
            if (pos.aspectRatio > 2.0f) {
                hasAnyLarge = true
            }
            posArray.add(pos)
        }
        averageAspectRatio /= count.toFloat()

        // Ratio of the working space, about 0.983, used to turn sizes in mixed units back into a
        // true aspect.
        val sp = viewWidth / viewHeight
        var ph: Float
        var wt: Float
        var ht: Float
        var ft: Float
        var pos: Pos

        // Highest column index used by any cell.
        var maxSizePerLine: Int

        // Taken for five or more items, or whenever some ratio exceeds 2. Counts 0 and 1 have
        // already returned.
        if (hasAnyLarge || count !in 2..4) {
            // Pulls each ratio to the same side of 1 as the album average, then clamps it to
            // 0.66667..1.7. For example, with an average of 1.3, a ratio of 0.5 becomes 1.
            val croppedRatios = FloatArray(count) { i ->
                var r = usableRatios[i]
                r = if (averageAspectRatio > 1.1f) max(1.0f, r) else min(1.0f, r)
                max(0.66667f, min(1.7f, r))
            }

            val attempts = mutableListOf<Attempt>()

            // Two-row splits with at most three items per row. Each height comes from multiHeight,
            // so the row exactly spans 800.
            for (i in 1 until count) {
                if (i > 3 || count - i > 3) continue
                val lc = intArrayOf(i, count - i)
                val h = floatArrayOf(
                    multiHeight(croppedRatios, 0, i, viewWidth),
                    multiHeight(croppedRatios, i, count, viewWidth),
                )
                attempts.add(Attempt(lc, h))
            }

            // Three-row splits; the middle row may hold four items when the album's average ratio
            // is below 0.85.
            for (i in 1 until count - 1) {
                for (j in 1 until count - i) {
                    val secondLine = count - i - j
                    val maxSecond = if (averageAspectRatio < 0.85f) 4 else 3
                    if (i > 3 || j > maxSecond || secondLine > 3) continue
                    val lc = intArrayOf(i, j, secondLine)
                    val h = floatArrayOf(
                        multiHeight(croppedRatios, 0, i, viewWidth),
                        multiHeight(croppedRatios, i, i + j, viewWidth),
                        multiHeight(croppedRatios, i + j, count, viewWidth),
                    )
                    attempts.add(Attempt(lc, h))
                }
            }

            // Four-row splits of at most three items each. With 13 or more items no split passes
            // these limits, which leads to the fallback below.
            for (i in 1 until count - 2) {
                for (j in 1 until count - i) {
                    for (k in 1 until count - i - j) {
                        val thirdLine = count - i - j - k
                        if (i > 3 || j > 3 || k > 3 || thirdLine > 3) continue
                        val lc = intArrayOf(i, j, k, thirdLine)
                        val h = floatArrayOf(
                            multiHeight(croppedRatios, 0, i, viewWidth),
                            multiHeight(croppedRatios, i, i + j, viewWidth),
                            multiHeight(croppedRatios, i + j, i + j + k, viewWidth),
                            multiHeight(croppedRatios, i + j + k, count, viewWidth),
                        )
                        attempts.add(Attempt(lc, h))
                    }
                }
            }

            // Each attempt scores |sum of row heights - 1066.67|. The score is multiplied by 1.2
            // if any row holds more items than the next, and by 1.5 if the shortest row is below
            // minCellDp; strict < keeps the earliest attempt on ties. With five ratios of 1 at 360
            // dp, [2,3] scores 400 × 1.5 = 600 because its 266.7 row is under 267, so [1,2,2] wins
            // at 533.3.
            val idealWidth = viewWidth / 3f * 4f
            var optimal: Attempt? = null
            var optimalDiff = 0f
            for (attempt in attempts) {
                var ss = 0f
                var hs = Float.MAX_VALUE
                for (hh in attempt.heights) {
                    ss += hh
                    if (hh < hs) hs = hh
                }
                var diff = abs(ss - idealWidth)
                if (attempt.lineCounts.size > 1) {
                    val lc = attempt.lineCounts
                    val broken = lc[0] > lc[1] ||
                        (lc.size > 2 && lc[1] > lc[2]) ||
                        (lc.size > 3 && lc[2] > lc[3])
                    if (broken) diff *= 1.2f
                }
                if (hs < minCellDp) {
                    diff *= 1.5f
                }
                if (optimal == null || diff < optimalDiff) {
                    optimal = attempt
                    optimalDiff = diff
                }
            }

            // With no valid attempt, every item becomes a full-width horizontal strip of equal
            // height, and the group aspect is 1.
            val chosen = optimal ?: run {
                val cells = ArrayList<Cell>(count)
                for (i in 0 until count) {
                    cells.add(
                        Cell(
                            index = i,
                            left = 0f,
                            top = i / count.toFloat(),
                            width = 1f,
                            height = 1f / count.toFloat(),
                            flags = FLAG_LEFT or FLAG_RIGHT,
                        )
                    )
                }
                return Result(cells, 1.0f)
            }

            // Builds the chosen rows: row index li is the grid row, ci the column, and
            // maxSizePerLine tracks the widest row's last column index.
            maxSizePerLine = 0
            var lineStart = 0
            for (li in chosen.lineCounts.indices) {
                val countInLine = chosen.lineCounts[li]
                val lineHeight = chosen.heights[li]
                maxSizePerLine = maxOf(maxSizePerLine, countInLine - 1)
                var lineWidth = viewWidth.toInt()
                var lastWidthPos: Pos? = null
                for (ci in 0 until countInLine) {
                    val ratio = croppedRatios[lineStart]
                    // Truncating ratio × height can leave the row a few pixels short of 800;
                    // lineWidth collects that remainder. For example, three cells of height 266.67
                    // give 266 each, leaving 2.
                    val w = (ratio * lineHeight).toInt()
                    val h = lineHeight
                    lineWidth -= w
                    val pos = posArray[lineStart]
                    var pixelFlags = 0
                    if (li == 0) pixelFlags = pixelFlags or FLAG_TOP
                    if (li == chosen.lineCounts.size - 1) pixelFlags = pixelFlags or FLAG_BOTTOM
                    if (ci == 0) {
                        pixelFlags = pixelFlags or FLAG_LEFT
                        if (isOut) lastWidthPos = pos
                    }
                    if (ci == countInLine - 1) {
                        pixelFlags = pixelFlags or FLAG_RIGHT
                        if (!isOut) lastWidthPos = pos
                    }
                    // Heights are floored at 0.12285012 of the working height, so very short rows
                    // still get a visible cell.
                    pos.set(ci, ci, li, li, w, max(0.12285012f, h / viewHeight), pixelFlags)
                    lineStart++
                }
                // The leftover row width goes to the edge cell on the bubble's outer side.
                lastWidthPos?.let { it.pw += lineWidth }
            }
        } else if (count == 2) {
            pos = posArray[0]
            val p2 = posArray[1]
            // Two wide items whose average ratio exceeds about 1.376 and which differ by under 0.2
            // stack vertically at full width. Their shared height is the smaller full-width
            // height, capped at 407; for example, ratios 1.6 and 1.7 give min(500, 470.6, 407) =
            // 407, i.e. 0.5.
            if (sb.toString() == "ww" && averageAspectRatio > sp * 1.4 &&
                abs(pos.aspectRatio - p2.aspectRatio) < 0.2f
            ) {
                ht = viewWidth / pos.aspectRatio
                ft = viewWidth / p2.aspectRatio
                ph = min(ht, min(ft, 407f)).roundToInt() / viewHeight
                pos.set(0, 0, 0, 0, viewWidth.toInt(), ph, FLAG_LEFT or FLAG_RIGHT or FLAG_TOP)
                p2.set(0, 0, 1, 1, viewWidth.toInt(), ph, FLAG_LEFT or FLAG_RIGHT or FLAG_BOTTOM)
                maxSizePerLine = 0
            } else if (sb.toString() == "ww" || sb.toString() == "qq") {
                ph = viewWidth / 2f / pos.aspectRatio
                ft = viewWidth / 2f / p2.aspectRatio
                ph = min(ph, min(ft, viewHeight)).roundToInt() / viewHeight
                pos.set(0, 0, 0, 0, min(viewWidth.toInt(), 400), ph, FLAG_LEFT or FLAG_BOTTOM or FLAG_TOP)
                p2.set(1, 1, 0, 0, min(viewWidth.toInt(), 400), ph, FLAG_RIGHT or FLAG_BOTTOM or FLAG_TOP)
                maxSizePerLine = 1
            } else {
                // Mixed pairs split the width by inverse ratios, with the second item getting at
                // least 320. If the first would fall below minCellDp, the difference is taken back
                // from the second. For example, ratios 0.5 and 1.5 at 360 dp give 600/200,
                // corrected to 533/267, and a height of min(534, 355.3) rounded to 355.
                var mw = max((0.4f * viewWidth).roundToInt(), (viewWidth / pos.aspectRatio / (1.0f / pos.aspectRatio + 1.0f / p2.aspectRatio)).roundToInt())
                var sw = viewWidth.toInt() - mw
                if (sw < minCellDp) {
                    mw -= minCellDp - sw
                    sw = minCellDp
                }
                wt = min(viewHeight, min(sw / pos.aspectRatio, mw / p2.aspectRatio).roundToInt().toFloat()) / viewHeight
                pos.set(0, 0, 0, 0, sw, wt, FLAG_LEFT or FLAG_BOTTOM or FLAG_TOP)
                p2.set(1, 1, 0, 0, mw, wt, FLAG_RIGHT or FLAG_BOTTOM or FLAG_TOP)
                maxSizePerLine = 1
            }
        } else if (count == 3) {
            pos = posArray[0]
            val b = posArray[1]
            val pos3 = posArray[2]
            // A tall first item fills a full-height column, and the other two stack in a second
            // column. hvv, the lower cell's height, is capped at 407, and the upper cell gets the
            // rest of the 814. With isOut the tall item takes all width left beside the stack;
            // otherwise it gets at most its natural width plus minGapDp.
            if (sb[0] == 'n') {
                val hvv = min(viewHeight / 2f, (viewWidth * b.aspectRatio / (b.aspectRatio + pos3.aspectRatio)).roundToInt().toFloat())
                wt = viewHeight - hvv
                val sideW = max(minCellDp, min(viewWidth * 0.5f, min(pos3.aspectRatio * hvv, b.aspectRatio * wt)).roundToInt())
                val ww = pos.aspectRatio * viewHeight + minGapDp
                val sw = viewWidth.toInt() - sideW
                val rw = min(ww, sw.toFloat()).roundToInt()
                val w0 = if (isOut) sw else rw
                val w1 = if (isOut) sideW else viewWidth.toInt() - rw
                pos.set(0, 0, 0, 1, w0, 1.0f, FLAG_LEFT or FLAG_TOP or FLAG_BOTTOM)
                b.set(1, 1, 0, 0, w1, wt / viewHeight, FLAG_RIGHT or FLAG_TOP)
                pos3.set(1, 1, 1, 1, w1, hvv / viewHeight, FLAG_RIGHT or FLAG_BOTTOM)
                pos.siblingHeights = floatArrayOf(hvv / viewHeight, wt / viewHeight)
            } else {
                // Otherwise the first item spans both columns on top, at most 537.24005 high. The
                // other two share the bottom at half width each, limited to the remaining height
                // and floored at 0.12285012.
                wt = min(viewWidth / pos.aspectRatio, 537.24005f).roundToInt() / viewHeight
                pos.set(0, 1, 0, 0, viewWidth.toInt(), wt, FLAG_LEFT or FLAG_TOP or FLAG_RIGHT)
                ft = min(viewHeight - wt * viewHeight, min(viewWidth / 2f / b.aspectRatio, viewWidth / 2f / pos3.aspectRatio).roundToInt().toFloat()) / viewHeight
                ht = if (ft < 0.12285012f) 0.12285012f else ft
                b.set(0, 0, 1, 1, (viewWidth / 2f).toInt(), ht, FLAG_LEFT or FLAG_BOTTOM)
                pos3.set(1, 1, 1, 1, (viewWidth / 2f).toInt(), ht, FLAG_RIGHT or FLAG_BOTTOM)
            }
            maxSizePerLine = 1
        } else {
            pos = posArray[0]
            val b = posArray[1]
            val c = posArray[2]
            val d = posArray[3]
            // A wide first item spans three columns on top. The three below share the row height
            // that makes their ratios fill 800: b gets minCellDp..320, d gets at least
            // max(minCellDp, 264) or its natural width, and c takes the remainder. If c's
            // remainder is under 58, the deficit comes half from b and the rest from d; for
            // example, 50 becomes 58 with 4 taken from each.
            if (sb[0] == 'w') {
                wt = min(viewWidth / pos.aspectRatio, 537.24005f).roundToInt() / viewHeight
                pos.set(0, 2, 0, 0, viewWidth.toInt(), wt, FLAG_LEFT or FLAG_TOP or FLAG_RIGHT)
                ht = viewWidth / (b.aspectRatio + c.aspectRatio + d.aspectRatio)
                var w0 = max(minCellDp, min(viewWidth * 0.4f, b.aspectRatio * ht).roundToInt())
                var w1 = max(
                    max(minCellDp, (viewWidth * 0.33f).roundToInt()),
                    (d.aspectRatio * ht).roundToInt(),
                )
                var w2 = viewWidth.toInt() - w0 - w1
                if (w2 < 58) {
                    val gh = 58 - w2
                    w2 = 58
                    val ghl = gh / 2
                    val smaller = gh - ghl
                    w0 -= ghl
                    w1 -= smaller
                }
                var dh = min(viewHeight - viewHeight * wt, ht) / viewHeight
                dh = if (dh < 0.12285012f) 0.12285012f else dh
                b.set(0, 0, 1, 1, w0, dh, FLAG_LEFT or FLAG_BOTTOM)
                c.set(1, 1, 1, 1, w2, dh, FLAG_BOTTOM)
                d.set(2, 2, 1, 1, w1, dh, FLAG_RIGHT or FLAG_BOTTOM)
                maxSizePerLine = 2
            } else {
                // Otherwise the first item fills one full-height column, and b, c and d stack in
                // the other. ph is the column width at which their heights fill 814, raised to
                // minCellDp as h0. The first two heights are each limited to 0.33 and the third
                // takes the remainder, so the three sum to 1.
                ph = viewHeight / (1.0f / b.aspectRatio + 1.0f / c.aspectRatio + 1.0f / d.aspectRatio)
                val h0 = max(minCellDp, ph.roundToInt())
                wt = min(0.33f, max(120f, h0 / b.aspectRatio) / viewHeight)
                ft = min(0.33f, max(120f, h0 / c.aspectRatio) / viewHeight)
                ht = 1.0f - wt - ft
                val ww = pos.aspectRatio * viewHeight + minGapDp
                val sw = viewWidth.toInt() - h0
                val iw = min(ww, sw.toFloat()).roundToInt()
                val rightW = if (isOut) h0 else viewWidth.toInt() - iw
                pos.set(0, 0, 0, 2, if (isOut) sw else iw, wt + ft + ht, FLAG_LEFT or FLAG_BOTTOM or FLAG_TOP)
                b.set(1, 1, 0, 0, rightW, wt, FLAG_RIGHT or FLAG_TOP)
                c.set(1, 1, 1, 1, rightW, ft, FLAG_RIGHT)
                d.set(1, 1, 2, 2, rightW, ht, FLAG_RIGHT or FLAG_BOTTOM)
                pos.siblingHeights = floatArrayOf(wt, ft, ht)
                maxSizePerLine = 1
            }
        }

        // Re-derives the largest column index from the final spans, because getTop sizes its
        // per-column sums from it.
        for (i in 0 until count) {
            val p = posArray[i]
            maxSizePerLine = maxOf(maxSizePerLine, p.maxX)
        }
        // Runs only after every Pos is set: a cell's left is the widest run of cells in earlier
        // columns across its rows, and its top is the tallest run of cells in earlier rows across
        // the columns.
        for (i in 0 until count) {
            val p = posArray[i]
            p.left = getLeft(posArray, p, p.minY, p.maxY, p.minX)
            p.top = getTop(posArray, p, p.minY, maxSizePerLine)
        }

        // Bounding width and height of the group, floored so the divisions below never divide by
        // zero.
        val gw = getWidth(posArray).toFloat().coerceAtLeast(1f)
        val gh = getHeight(posArray).coerceAtLeast(0.01f)

        val cells = ArrayList<Cell>(posArray.size)
        for (i in posArray.indices) {
            val p = posArray[i]
            cells.add(
                Cell(
                    index = i,
                    left = p.left / gw,
                    top = p.top / gh,
                    width = p.pw.toFloat() / gw,
                    height = p.ph / gh,
                    flags = p.flags,
                )
            )
        }
        // gw/800/gh × (800/814) equals the pixel width over the pixel height, because gh is in
        // units of 814. For example, two 400-wide cells of height 400/814 give 2.0. The result is
        // clamped to 0.4..2.5.
        val groupRatio = (gw / viewWidth / gh * sp).coerceIn(0.4f, 2.5f)
        return Result(cells, groupRatio)
    }

    /**
     * Height at which items with these ratios, placed side by side, span viewWidth exactly; for
     * example, ratios 1 and 1 give 400. Every caller passes a non-empty range.
     */
    private fun multiHeight(ratios: FloatArray, start: Int, end: Int, viewWidth: Float): Float {
        var sum = 0f
        for (i in start until end) {
            sum += ratios[i]
        }
        return viewWidth / sum
    }

    /**
     * Sums pixel widths per grid row for each cell spanning that row and returns the largest sum.
     * Only rows 0..9 are counted.
     */
    private fun getWidth(posArray: List<Pos>): Int {
        val sizes = IntArray(10)
        for (pos in posArray) {
            for (a in pos.minY..pos.maxY) {
                if (a in sizes.indices) {
                    sizes[a] += pos.pw
                }
            }
        }
        return sizes.maxOrNull() ?: 0
    }

    /**
     * Sums fractional heights per grid column for each cell spanning that column and returns the
     * largest sum; this is the group height in units of 814.
     */
    private fun getHeight(posArray: List<Pos>): Float {
        val sizes = FloatArray(10)
        for (pos in posArray) {
            for (a in pos.minX..pos.maxX) {
                if (a in sizes.indices) {
                    sizes[a] += pos.ph
                }
            }
        }
        return sizes.maxOrNull() ?: 0f
    }

    /**
     * For each row the cell spans, adds the widths of other cells lying wholly in earlier columns,
     * and returns the largest. In the tall-first three-item template, the lower right cell gets
     * the tall item's width.
     */
    private fun getLeft(posArray: List<Pos>, except: Pos, minY: Int, maxY: Int, minX: Int): Float {
        val size = maxY - minY + 1
        val sizes = FloatArray(size)
        for (pos in posArray) {
            if (pos === except) continue
            if (pos.maxX >= minX) continue
            val start = max(pos.minY - minY, 0)
            val end = min(pos.maxY, maxY) - minY
            for (a in start..end) {
                if (a in sizes.indices) {
                    sizes[a] += pos.pw
                }
            }
        }
        return sizes.maxOrNull() ?: 0f
    }

    /**
     * For each column up to maxX, adds the heights of other cells lying wholly in earlier rows,
     * and returns the largest. The array is sized from the largest column index, so every cell's
     * columns fit.
     */
    private fun getTop(posArray: List<Pos>, except: Pos, minY: Int, maxX: Int): Float {
        val size = maxX + 1
        val sizes = FloatArray(size)
        for (pos in posArray) {
            if (pos === except) continue
            if (pos.maxY >= minY) continue
            for (a in pos.minX..pos.maxX) {
                if (a in sizes.indices) {
                    sizes[a] += pos.ph
                }
            }
        }
        return sizes.maxOrNull() ?: 0f
    }

    /**
     * One candidate row split: how many items each row holds, and each row's height in
     * working-space pixels.
     */
    private class Attempt(
        val lineCounts: IntArray,
        val heights: FloatArray,
    )
}
