package app.garrinor.ui.vault

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import app.garrinor.shared.ssh.keyFileSiblingRef
import app.garrinor.shared.vault.CredentialSecret
import app.garrinor.shared.vault.SecretFileReader
import app.garrinor.shared.vault.SecretFileResult
import app.garrinor.shared.vault.SshCertificateInfo
import app.garrinor.shared.vault.SshCertificateInspector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * What a linked key file and its certificate look like on disk: whether the key reads, which
 * certificate ref is shown, whether a certificate is expected and was read, and what it says.
 */
data class KeyFileState(
    val keyReadable: Boolean,
    val certificateRef: String?,
    val certificateExpected: Boolean,
    val certificateRead: Boolean,
    val certificateInfo: SshCertificateInfo?,
)

/**
 * Проверяет закрытый ключ и сертификат к нему: явный `certificateRef` (если не пустой),
 * иначе соседний файл рядом с ключом. Ссылка на сертификат попадает в состояние, только если
 * она задана явно, сертификат прочитан или соседний файл есть, но не читается.
 */
fun inspectKeyFile(
    secret: CredentialSecret.KeyFile,
    files: SecretFileReader,
    inspector: SshCertificateInspector?,
): KeyFileState {
    val keyReadable = files.probe(secret.privateKeyRef)
    // A blank certificateRef counts as unset, so the sibling file next to the key is tried
    // instead.
    val explicit = secret.certificateRef?.takeIf { it.isNotBlank() }
    val ref = explicit ?: keyFileSiblingRef(secret.privateKeyRef)
    // No read happens when there is neither an explicit ref nor a sibling ref; then read is null
    // and siblingBroken stays false.
    val read = ref?.let { files.read(it) }
    val certificate = (read as? SecretFileResult.Ok)?.text
    // Соседний файл есть, но прочитать его не удалось (отсутствие файла ошибкой не считается).
    val siblingBroken = explicit == null && read != null && read !is SecretFileResult.Ok &&
        read != SecretFileResult.NotFound
    // The fourth argument is true when a certificate is expected: it was set explicitly, or a
    // sibling exists but fails to read. Inspection is skipped when the inspector is null.
    return KeyFileState(
        keyReadable,
        ref?.takeIf { explicit != null || certificate != null || siblingBroken },
        explicit != null || siblingBroken,
        certificate != null,
        certificate?.let { inspector?.inspect(it) },
    )
}

/**
 * Читает компаньонный сертификат и инспектит его **на Default-диспетчере**, а не на main-потоке
 * во время композиции. Пока анализ не завершён, значение — `null`. При `files = null` → `null`.
 */
@Composable
fun rememberKeyFileState(
    secret: CredentialSecret.KeyFile,
    files: SecretFileReader?,
    inspector: SshCertificateInspector?,
): KeyFileState? =
    files?.let { reader ->
        produceState<KeyFileState?>(null, secret, reader, inspector) {
            // File reads and parsing run off the main thread. Changing secret, reader or inspector
            // restarts the work.
            value = withContext(Dispatchers.Default) { inspectKeyFile(secret, reader, inspector) }
        }.value
    }
