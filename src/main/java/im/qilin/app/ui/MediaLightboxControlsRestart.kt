/*
 * Stores the controls' arguments, colors as Long values, and replays mediaLightboxControls with
 * them in the same order. Only the composer and flags are new on each call.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class MediaLightboxControlsRestart(
val visible: Boolean,
val enabled: Boolean,
val color: Long,
val contentColor: Long,
val onDismiss: () -> Unit,
val onPrevious: () -> Unit,
val onNext: () -> Unit,
val onShare: (String) -> Unit,
val onSave: () -> Unit,
val modifier: Modifier,
val `$changed`: Int,
val `$changed1`: Int,
) : Function2<Composer?, Int, Unit> {
override fun invoke(composer: Composer?, flags: Int) {
  mediaLightboxControls(
      visible,
      enabled,
      color,
      contentColor,
      onDismiss,
      onPrevious,
      onNext,
      onShare,
      onSave,
      modifier,
      `$changed`,
      `$changed1`,
      composer,
      flags,
    )
}
}
