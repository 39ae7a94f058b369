/*
 * Orders incoming chats by stamp, ascending, using compareValues; the class is private to this
 * file.
 */
package im.qilin.app.data

import im.qilin.xmpp.IncomingChat

import kotlin.comparisons.compareValues

private class IncomingChatStampComparator : Comparator<IncomingChat> {
    override fun compare(o1: IncomingChat, o2: IncomingChat): Int = compareValues(o1.stamp, o2.stamp)
}
