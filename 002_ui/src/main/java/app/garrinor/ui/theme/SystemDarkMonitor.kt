package app.garrinor.ui.theme

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Объединяет наблюдение за системной светлотой в один вотчер на всё приложение: подписчики
 * получают смены через [subscribe].
 *
 * [detect] — разовый снимок «тёмная ли сейчас тема?»; [watch] — непрекращающееся наблюдение,
 * вызывающее лямбду при каждой смене. По умолчанию — [detectSystemDark]/[watchSystemColorScheme].
 *
 * [current] отдаёт последнее опубликованное значение, пока вотчер работает; иначе делает свежий
 * детект. Вотчер запускается при первом подписчике и останавливается, когда подписчиков не
 * осталось. Безопасен для параллельных [subscribe]/[current]/[unsubscribe]; обратные вызовы
 * слушателей выполняются вне его блокировки.
 */
class SystemDarkMonitor(
    private val detect: () -> Boolean?,
    private val watch: suspend ((Boolean) -> Unit) -> Unit,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * SupervisorJob keeps a failing watcher from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val lock = Any()
    private val listeners = mutableSetOf<(Boolean) -> Unit>()
    private var last: Boolean? = null
    private var job: Job? = null

    /** Пока вотчер работает — последняя опубликованная светлота; иначе свежий детект, иначе
     *  последнее известное значение, иначе тьма. */
    fun current(): Boolean = synchronized(lock) { job?.takeIf { last != null }?.let { last } }
        ?: detect()?.also { dark -> synchronized(lock) { last = dark } }
        ?: synchronized(lock) { last } ?: true

    /** Подписать [onDark]; запускает вотчер при первом подписчике. Close отписывает; последний
     *  закрывающий останавливает вотчер. Close идемпотентен. */
    fun subscribe(onDark: (Boolean) -> Unit): AutoCloseable {
        synchronized(lock) {
            // A set: subscribing the same lambda twice registers it once, and one close removes
            // it.
            listeners.add(onDark)
            // Checked under the lock so racing first subscribers start only one watcher.
            if (job == null) job = scope.launch { watch { dark -> publish(dark) } }
        }
        // Repeated close does nothing: the listener is already gone and job is null.
        return AutoCloseable { unsubscribe(onDark) }
    }

    private fun unsubscribe(onDark: (Boolean) -> Unit) {
        val toCancel = synchronized(lock) {
            listeners.remove(onDark)
            if (listeners.isEmpty()) job.also { job = null } else null
        }
        // Cancel after leaving the lock; the watcher is already detached.
        toCancel?.cancel()
    }

    private fun publish(dark: Boolean) {
        // Copy listeners under the lock so callbacks run unlocked and may subscribe or close
        // without deadlock.
        val snapshot = synchronized(lock) { last = dark; listeners.toList() }
        snapshot.forEach { it(dark) }
    }

    companion object {
        /** Общий монитор десктопного приложения на нативных вотчерах системной светлоты. */
        val INSTANCE: SystemDarkMonitor =
            SystemDarkMonitor(::detectSystemDark, ::watchSystemColorScheme)
    }
}
