package im.qilin.app.ui

import im.qilin.app.data.EmojiCatalog

/** One cell in the emoji panel: a section header, an emoji, or empty. */
internal sealed class Cell {
  data class Header(val catId: String) : Cell()

  data class Item(val emoji: EmojiCatalog.Emoji, val catId: String) : Cell()

  /**
   * This is a stateless filler, so one shared instance fills every empty slot.
   */
  data object Empty : Cell()
}
