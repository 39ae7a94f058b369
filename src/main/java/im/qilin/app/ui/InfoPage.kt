package im.qilin.app.ui

/** Страница окна сведений: основная / редактирование / участники
 * / добавить друга. */
internal enum class InfoPage { Main, Edit, Members, AddFriend }
