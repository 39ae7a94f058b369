package im.qilin.app.ui

import im.qilin.app.data.DialogDto
import im.qilin.app.data.SearchRepository

/** Runs a local search and returns its hits together with the known ids. */
internal class LocalSearchHits(
    private val target: SearchRepository,
) : suspend (String) -> Pair<List<DialogDto>, Set<String>> {
    override suspend fun invoke(q: String): Pair<List<DialogDto>, Set<String>> {
        val local = target.localSearch(q)
        // Hits come first and known ids second, so callers destructure in that order.
        return local.hits to local.knownIds
    }
}
