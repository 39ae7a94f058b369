/*
 * Pairs a set of search sections with separate user, group and channel offsets.
 */
package im.qilin.app.ui

data class SearchTabPage(
    val sections: SearchSections,
    val userOffset: Int,
    val groupOffset: Int,
    val channelOffset: Int
)
