package im.qilin.app.ui

/** Default content type for list items: none. */
class DefaultContentType : (kotlin.Any?) -> kotlin.Any? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(p1: kotlin.Any?) : kotlin.Any? {
        return null
    }

}
