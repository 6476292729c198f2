package app.garrinor.ui.terminal

import androidx.compose.runtime.SnapshotMutationPolicy
import app.garrinor.shared.terminal.TermCell
import kotlin.time.TimeSource

/** Момент загрузки процесса. */
private val STARTED_AT = TimeSource.Monotonic.markNow()

/** Потолок склеиваемых строк продолжения для [screenLineToCursor]. */
private const val MAX_JOINED_WRAP_ROWS = 64

/**
 * Глубина бэклога входных чанков сессии; сверх неё эмиттер приостанавливается (см. [feedPermits]).
 */
const val FEED_BACKLOG_CHUNKS = 64

/** Нижняя граница интервала [publishSnapshot] (~60 Гц). */
const val PUBLISH_MIN_INTERVAL_MS = 16L

/** Маркеры запроса на ввод секрета (пароль/passphrase/код). */
private val PASSWORD_PROMPT_HINTS = listOf(
    "password",
    "passphrase",
    "passcode",
    "verification code",
    // 2FA/MFA-коды.
    "pin",
    "otp",
    "one-time",
    "token",
    "2fa",
    "mfa",
    "authenticator",
    "challenge",
)

/** Политика записи снимка экрана: сетки считаются равными только по ссылке. */
private val SCREEN_SNAPSHOT_POLICY =
    object : SnapshotMutationPolicy<List<List<TermCell>>> {
        // Equal-looking grids still count as a change when they are different list objects. A new
        // list always triggers an update, and reusing the same list never does.
        override fun equivalent(a: List<List<TermCell>>, b: List<List<TermCell>>): Boolean = a === b
    }

/**
 * Последние [count] блоков «команда + вывод» в [text]. Блок начинается строкой, которая начинается
 * с приглашения из последней строки. Блоки возвращаются в порядке вывода.
 */
fun lastCommandBlocks(text: String, count: Int): List<String> {
    if (count <= 0) return emptyList()
    val lines = text.split("\n")
    // A prompt line plus at least one earlier line is required.
    if (lines.size < 2) return emptyList()
    val prompt = lines.last()
    // Короткое приглашение слишком общее и ложно совпало бы с вводом пользователя.
    if (prompt.length < 3) return emptyList()
    val rowEnd = lines.size - 1 // Исключающая верхняя граница, последняя строка пропущена.
    val starts = ArrayList<Int>()
    // Начало команды — строка с приглашением и текстом после него; голое приглашение пропускаем.
    for (i in rowEnd - 1 downTo 0) {
        val prevLen = lines[i].length
        if (prevLen > prompt.length && lines[i].startsWith(prompt)) {
            starts.add(i)
            // The scan runs newest first, so stopping here keeps the latest blocks.
            if (starts.size == count) break
        }
    }
    val blocks = ArrayList<String>()
    var end = rowEnd
    for (start in starts) { // От новых к старым.
        // With lines ["ab> ls","x","ab> pwd","y","ab> "] and count 2, starts is [2,0], giving "ab>
        // pwd\ny" and then "ab> ls\nx".
        val block = lines.subList(start, end).joinToString("\n").trim()
        // Blocks that are blank after trimming are dropped, so fewer than count may come back.
        if (block.isNotEmpty()) blocks.add(block)
        end = start // Следующий, более старый блок заканчивается перед началом этого.
    }
    blocks.reverse() // В порядок вывода.
    return blocks
}

/** Одна последняя распознанная команда — см. [lastCommandBlocks]. */
fun lastCommandBlock(text: String): String? = lastCommandBlocks(text, 1).firstOrNull()
