/*
 * Serializes room use behind one mutex: join and leave run non-cancellably, activeRoom names the
 * room only while whileJoined runs, and a failed join yields null.
 */
package im.qilin.app.data

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * "前台占用房间"构成一个临界区：
 *
 *  1. join 期间 [activeRoom] 保持 null；
 *  2. join 成功后立即写入 activeRoom，结束时先清掉它再执行 leave；
 *  3. 整段使用期间持有同一把锁（[occupancy]），并发的占用只能依次进行。
 *
 * 无论 join 成功、失败还是抛出异常，leave 都会在锁内、不可取消地执行。
 */
class ChatroomPresence {

    /**
     * Volatile lets readers outside the lock see the latest value.
     */
    @Volatile
    var activeRoom: String? = null
        private set

    private val occupancy = Mutex()

    /** 占用 [room] 并执行 [whileJoined]，结束后释放；join 失败时返回 null。 */
    suspend fun hold(
        room: String,
        join: suspend () -> Boolean,
        leave: suspend () -> Unit,
        whileJoined: suspend () -> Boolean,
    ): Boolean? = occupancy.withLock {
        try {
            if (!withContext(NonCancellable) { join() }) {
                return@withLock null
            }
            // A cancellation that arrived during the non-cancellable join surfaces here, so
            // whileJoined is skipped while leave still runs.
            currentCoroutineContext().ensureActive()
            activeRoom = room
            whileJoined()
        } finally {
            // Cleared before leave, so activeRoom never names a room that is being left.
            activeRoom = null
            withContext(NonCancellable) { leave() }
        }
    }
}
