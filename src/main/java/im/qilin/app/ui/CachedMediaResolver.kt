/*
 * Exposes ChatViewModel.resolveCached as a suspend (String) -> Any? value bound to one view model,
 * yielding a File or null.
 */
package im.qilin.app.ui

import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 counts the file id plus the continuation that a suspend call carries.
 */
private class CachedMediaResolver(
  model: ChatViewModel,
) : FunctionReferenceImpl(
  2,
  model,
  ChatViewModel::class.java,
  "resolveCached",
  "resolveCached(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
  0,
),
  suspend (String) -> Any? {
  override suspend fun invoke(fileId: String): File? = (boundReceiver as ChatViewModel).resolveCached(fileId)
}
