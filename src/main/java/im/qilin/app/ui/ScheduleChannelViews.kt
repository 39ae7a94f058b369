package im.qilin.app.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

// After a 5s delay, reports views for ids not yet reported and merges the returned
// view counts into the messages and the comment post.
internal suspend fun scheduleChannelViews(ids: List<String>, model: ChatViewModel) {
    delay(5_000)
    val fresh = ids.filter { it !in model.reportedChannelViews }
    if (fresh.isEmpty()) return
    val results = model.chat.recordChannelViews(model._state.value.peer, fresh)
    if (results.isEmpty()) return
    // Only ids with returned counts are marked; the rest stay eligible for a later call.
    model.reportedChannelViews += results.keys
    // maxOf keeps a count from dropping: local 12 and returned 10 stays 12.
    model._state.update { st ->
        st.copy(
            messages = st.messages.map { msg -> results[msg.id]?.let { msg.copy(views = maxOf(msg.views, it)) } ?: msg },
            commentPost = st.commentPost?.let { post -> results[post.id]?.let { post.copy(views = maxOf(post.views, it)) } ?: post },
        )
    }
}
