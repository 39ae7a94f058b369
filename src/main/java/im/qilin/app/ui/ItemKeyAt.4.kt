package im.qilin.app.ui

/**
 * Maps a position to its item's key. An index outside items throws IndexOutOfBoundsException.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any?> {

    override fun invoke(
        it: Int
    ): Any? {

        return key(items[it])
    }
}
