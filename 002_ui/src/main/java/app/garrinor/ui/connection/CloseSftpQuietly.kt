package app.garrinor.ui.connection

import app.garrinor.shared.sftp.SftpClient
import app.garrinor.ui.files.TransferCoordinator
import kotlinx.coroutines.CoroutineScope

/**
 * Сначала дожидается записей редактора (если есть координатор), затем закрывает
 * клиент; ошибки каждого шага игнорируются независимо.
 */
internal class CloseSftpQuietly(
    private val coordinator: TransferCoordinator?,
    private val client: SftpClient,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Pending editor writes finish before close; a null coordinator skips the wait.
        runCatching { coordinator?.awaitEditorWrites() }
        // Separate runCatching, so a failed wait still lets the client close.
        runCatching { client.close() }
    }
}
