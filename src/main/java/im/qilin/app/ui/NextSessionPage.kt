package im.qilin.app.ui

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DeviceSession

/** 取下一页会话（用当前非本设备会话数作偏移）。 */
internal fun nextSessionPage(repo: AccountRepository, current: List<DeviceSession>): AccountRepository.SessionPage? =
    repo.sessions(current.filterNot { it.current }.size, 30)
