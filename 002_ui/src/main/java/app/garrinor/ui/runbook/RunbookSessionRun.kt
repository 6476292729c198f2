package app.garrinor.ui.runbook

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.garrinor.shared.runbook.RunbookStep

/**
 * Прогон runbook'а на одном хосте — живой объект, который вью держит в памяти,
 * а журнал видит только итогом.
 */
@Stable
class RunbookSessionRun(
    internal val target: RunbookTarget,
    steps: List<RunbookStep>,
) {

    /** id сессии хоста. */
    val sessionId: String get() = target.sessionId

    /** Подпись хоста. */
    val label: String get() = target.label

    /**
     * Each step state gets the step's position in the list as its index.
     */
    val steps: List<RunbookStepState> = steps.mapIndexed(::RunbookStepState)

    /** Фаза прогона; меняется только изнутри модуля. */
    var phase: RunbookPhase by mutableStateOf(RunbookPhase.RUNNING)
        internal set

    /**
     * Starts at -1, meaning no step is current yet.
     */
    var currentIndex: Int by mutableStateOf(-1)
        internal set

    /** Хотя бы один шаг этого прогона не прошёл. */
    var hadFailures: Boolean by mutableStateOf(false)
        internal set

    /** Свёрнут ли детальный список шагов. По умолчанию развёрнут. */
    var panelCollapsed: Boolean by mutableStateOf(false)

    /**
     * Что автоматика панели уже учла: число ошибок и последний сигнал, —
     * чтобы реагировать только на новые.
     */
    internal var panelSeenFailures: Int = 0
    /**
     * Holds the last signal already handled, so repeating the same signal does not trigger the
     * panel again.
     */
    internal var panelSeenSignal: String? = null

    /** Сколько ошибок этого прогона уже объявлено. */
    internal var announcedFailures: Int = 0

    /** Сколько шагов уже завершены (успех, сбой и пропуск в счёт). */
    val finishedCount: Int
        get() = steps.count {
            // Any other status is not counted as finished.
            it.status == RunbookStepStatus.SUCCEEDED
                || it.status == RunbookStepStatus.FAILED
                || it.status == RunbookStepStatus.SKIPPED
        }
}
