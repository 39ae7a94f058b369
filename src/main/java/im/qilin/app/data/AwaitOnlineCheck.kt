package im.qilin.app.data

/**
 * Predicate used while awaiting the online state: the wait ends once the
 * reported value is true.
 */
internal class AwaitOnlineCheck {
    /**
     * Returns the value unchanged, so a false report keeps waiting.
     */
    suspend operator fun invoke(online: Boolean): Boolean {
        return online
    }
}
