/*
 * Exposes ChatViewModel.fetchMedia as a suspend value bound to one view model, passing the file
 * id, progress callback and cancel check through unchanged.
 */
package im.qilin.app.ui

import im.qilin.app.data.MediaFetch
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 4 counts the three parameters plus the continuation.
 */
private class MediaFetcher(
  model: ChatViewModel,
) : FunctionReferenceImpl(
  4,
  model,
  ChatViewModel::class.java,
  "fetchMedia",
  "fetchMedia(Ljava/lang/String;Lkotlin/jvm/functions/Function1;Lkotlin/jvm/functions/Function0;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
  0,
),
  suspend (String, (Float) -> Unit, () -> Boolean) -> Any? {
  override suspend fun invoke(
    fileId: String,
    onProgress: (Float) -> Unit,
    isCancelled: () -> Boolean,
  ): MediaFetch = (boundReceiver as ChatViewModel).fetchMedia(fileId, onProgress, isCancelled)
}
