/*
 * Opens the lightbox by writing the item list and the starting index together into one shared
 * state value.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState

private class LightboxOpener(
  private val lightbox: MutableState<Pair<List<LightboxItem>, Int>?>,
) : (List<LightboxItem>, Int) -> Unit {
  override fun invoke(items: List<LightboxItem>, index: Int) {
    lightbox.value = items to index
  }
}
