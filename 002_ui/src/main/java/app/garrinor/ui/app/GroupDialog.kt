package app.garrinor.ui.app

import app.garrinor.ui.host.HostSection

/**
 * Диалог-состояние для группы хостов. Либо создаём новую
 * группу в [GroupDialog.Create.section], либо переименовываем
 * группу [GroupDialog.Rename.name].
 */
sealed interface GroupDialog {
    data class Create(val section: HostSection) : GroupDialog
    /**
     * Rename identifies the group only by its current name, with no section.
     */
    data class Rename(val name: String) : GroupDialog
}
