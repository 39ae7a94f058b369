/*
 * Wraps AnimatedContent so page changes slide horizontally like a navigation stack, and the slide
 * runs in reverse when the caller's isPop reports the new target as a pop. Enter and exit slides
 * share one 280 ms tween with a custom cubic easing. The system animator duration scale is read
 * during composition, and when it is zero all transitions are switched off.
 */
package im.qilin.app.ui

import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset

private const val StackMs = 280
private val StackEase = CubicBezierEasing(0.22f, 0.8f, 0.24f, 1f)

private fun stackTween(): TweenSpec<IntOffset> = tween(durationMillis = StackMs, easing = StackEase)

@Composable
fun pageMotionOff(): Boolean {
    val ctx = LocalContext.current
    // Reads the global animator duration scale and falls back to 1f when the setting is unset, so
    // motion stays on by default.
    val scale = Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
    return scale == 0f
}

/**
 * Forward pages enter from the right because the initial offset is the full width; for example, a
 * width of 1080 starts the page at x=1080, and a backward move starts it at -1080.
 */
fun stackEnter(forward: Boolean): EnterTransition =
    slideInHorizontally(stackTween()) { if (forward) it else -it }

/**
 * Exit mirrors enter: a forward move pushes the old page off to the left, and a back move slides
 * it off to the right.
 */
fun stackExit(forward: Boolean): ExitTransition =
    slideOutHorizontally(stackTween()) { if (forward) -it else it }

/** 横向推入堆栈动画容器；isPop 为真时反向滑动。 */
@Composable
fun <T> PageStack(
    target: T,
    modifier: Modifier = Modifier,
    isPop: (T) -> Boolean,
    content: @Composable (T) -> Unit,
) {
    val motionOff = pageMotionOff()
    AnimatedContent(
        targetState = target,
        modifier = modifier.fillMaxSize(),
        transitionSpec = {
            if (motionOff) {
                EnterTransition.None togetherWith ExitTransition.None
            } else {
                // isPop is checked against the incoming targetState, not the outgoing page.
                val forward = !isPop(targetState)
                stackEnter(forward) togetherWith stackExit(forward)
            }
        },
        label = "page-stack",
    ) { content(it) }
}
