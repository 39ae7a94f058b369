package im.qilin.app.ui

import kotlinx.coroutines.coroutineScope

/**
 * Yields an empty string, never null, when peers is null or no plan key exists.
 */
internal class PlanLookup(private val model: ChatViewModel, private val raw: String) {
    suspend fun invoke(): String = coroutineScope {
        // Falls back to the plan key of the fetched profile when no cached plan exists.
        model.peers?.planOf(raw) ?: model.peers?.fetchProfile(raw)?.planKey.orEmpty()
    }
}
